/*
 * Builds HTTP requests from a path, a query map and header maps, and hands each one, with a
 * numbered id, to an ApiRequestTask run as an AsyncTask. The id goes back to the caller at once.
 * The id is added to a static pending set before the task starts. It is removed when the wrapping
 * callback receives the response, just before the caller's callback runs. Static helpers convert
 * between JSON and objects or lists with the shared ObjectMapperProvider mapper. Each caught
 * failure is rethrown unchecked as an ApiException with status 500.
 */
package com.calterex.internal.mesh.client.http;

import android.os.AsyncTask;

import com.calterex.internal.mesh.client.api.ApiException;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Minimal API client: builds the request url and headers and runs each request on an
// asynchronous task, tracking the ids of pending requests.
public class ApiClient {

    /**
     * Last id handed out; it starts at 0, so the first request gets id 1 and each later one is one
     * higher.
     */
    private static Integer requestCounter = 0;
    /**
     * Ids of requests that have started but whose response has not yet reached the wrapping
     * callback.
     */
    private static Set<Integer> pendingRequestIds = new java.util.HashSet<Integer>();

    private static ApiClient instance = new ApiClient();
    /**
     * Headers added to every request unless the caller's header map already has the same key.
     */
    private Map<String, String> defaultHeaders = new HashMap<String, String>();

    private static Integer nextRequestId() {
        requestCounter += 1;
        return requestCounter;
    }

    private static Integer registerRequestId() {
        Integer currentId = nextRequestId();
        pendingRequestIds.add(currentId);
        return currentId;
    }

    private static void unregisterRequestId(Integer requestId) {
        pendingRequestIds.remove(requestId);
    }

    /**
     * Parse the given Json string into an object of the given class, or into a list of such
     * objects when the return type is "List".
     */
    public static Object parseResponse(String json, String returnType, Class responseClass) {
        try {

            if ("List".equals(returnType)) {
                CollectionType type =
                                ObjectMapperProvider.getObjectMapper().getTypeFactory()
                                                .constructCollectionType(List.class, responseClass);
                List parsedRes = ObjectMapperProvider.getObjectMapper().readValue(json, type);
                return parsedRes;
            } else {
                if (String.class.equals(responseClass)) {
                    // Strips one pair of surrounding quotes, so a body of "abc" with its quotes
                    // yields abc. A lone quote character has length 1 and is returned unchanged,
                    // as is a null body.
                    if (json != null && json.startsWith("\"") && json.endsWith("\"")
                                    && json.length() > 1) {
                        String result = json.substring(1, json.length() - 1);
                        return result;

                    } else {
                        String castedResult = json;
                        return castedResult;
                    }

                }

                Object result = ObjectMapperProvider.getObjectMapper().readValue(json,
                                responseClass);
                return result;
            }
        } catch (IOException e) {
            // sneakyThrow itself throws, so the outer throw only satisfies the compiler and is
            // never reached.
            throw sneakyThrow(new ApiException(500, e.getMessage())); // rethrow the problem.
        }
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public static String toJson(Object o) {
        try {
            // A null object yields null rather than the JSON text null.
            if (o != null) {
                return ObjectMapperProvider.getObjectMapper().writeValueAsString(o);
            }

        } catch (Exception e) {
            throw sneakyThrow(new ApiException(500, e.getMessage())); // rethrow the problem.
        }
        return null;
    }

    public String encodeParam(String input) {
        if (input == null) {
            return null;
        }
        try {
            // URLEncoder writes a space as +, which is then turned into %20, so "a b" becomes
            // a%20b. A literal + was already encoded as %2B and is not touched.
            return URLEncoder.encode(input, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(new ApiException(500, e.getMessage())); // rethrow the problem.
        }
    }

    public int executeRequest(final String baseUrlOverride, String currentPath, String currentMethod,
                    Map<String, String> currentQueryParams, Object currentConnectionDetails,
                    Map<String, String> headerParams, final String contentType,
                    final ResponseCallback callback) {
        String url;
        HashMap<String, String> fullHeaderParams = new HashMap<String, String>();
        Integer requestId;

        // Build the url.
        StringBuilder queryStringBuilder = new StringBuilder();

        // Pairs with a null value are skipped. The first kept pair starts with ? and later ones
        // with &, so {q: "a b", n: null} gives ?q=a%20b. Pair order follows the map's iteration
        // order.
        for (String param : currentQueryParams.keySet()) {
            String value = currentQueryParams.get(param);
            if (value != null) {
                if (queryStringBuilder.toString().length() == 0) {
                    queryStringBuilder.append("?");
                } else {
                    queryStringBuilder.append("&");
                }
                queryStringBuilder.append(encodeParam(param)).append("=");
                queryStringBuilder.append(encodeParam(value));
            }
        }
        // No separator is inserted, so baseUrlOverride and currentPath must already join into a
        // valid url.
        url = baseUrlOverride + currentPath + queryStringBuilder.toString();

        // Build the headers
        for (String key : headerParams.keySet()) {
            fullHeaderParams.put(key, headerParams.get(key));
        }
        // Defaults fill only the keys the caller did not supply, so caller headers win on a clash.
        for (String key : this.defaultHeaders.keySet()) {
            if (!headerParams.containsKey(key)) {
                fullHeaderParams.put(key, this.defaultHeaders.get(key));
            }
        }

        try {
            AsyncTask<Object, String, Void> task = new ApiRequestTask();
            // Registering before execute puts the id in the pending set before any response can
            // come back.
            requestId = registerRequestId();
            task.execute(baseUrlOverride, url, currentMethod, contentType, fullHeaderParams,
                            currentConnectionDetails, new ResponseCallback() {

                                @Override
                                public void onResponse(ApiResponse response) {
                                    System.out.print("Response received " + response);
                                    // Removal uses the id carried in the response, which must
                                    // equal the id passed as the last execute argument for the
                                    // pending set to shrink.
                                    ApiClient.unregisterRequestId(response.requestId);
                                    callback.onResponse(response);

                                }
                            }, requestId);

        } catch (Exception e) {
            throw sneakyThrow(new ApiException(500, e.getMessage())); // rethrow the problem.
        }
        return requestId;
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, leaves here without a throws
        // clause. The RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    public interface ResponseCallback {
        public void onResponse(ApiResponse response);
    }

    /**
     * Result handed to ResponseCallback; requestId tells which executeRequest call it answers.
     */
    public static class ApiResponse {
        public String body;
        public String errorMessage;
        public Integer statusCode;
        public Integer requestId;
    }
}
