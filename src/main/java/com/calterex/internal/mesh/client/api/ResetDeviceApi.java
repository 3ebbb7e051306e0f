/*
 * Sends a reset-device message for one device as an HTTP POST through the shared ApiClient
 * singleton. The method fills a path template with the four URL-encoded ids, adds an optional
 * repeats query parameter plus the application-code and Accept headers, then hands everything to
 * executeRequest with an anonymous response callback. That callback turns the HTTP status into the
 * result code given to the caller's ResultCallback, and the method returns whatever executeRequest
 * returns.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResultCallback;
import com.calterex.internal.mesh.client.api.settings.ApiSettings;
import com.calterex.internal.mesh.client.http.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class ResetDeviceApi {

  public int resetDevice (String tenantId, String siteId, String meshId, String deviceId, String contentType, Integer repeats, final ResultCallback resultCallback) throws ApiException {
    ApiClient apiClient = ApiClient.getInstance();
    String authorization = ApiSettings.getAuthorization();
    Map<String, String> queryParams = new HashMap<String, String>();
    Map<String, String> headerParams = new HashMap<String, String>();
    
    // create path and map variables
    String resourcePath = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/reset_device".replaceAll("\\{format\\}","json");
    
    // the ids go into the path encoded
    String path = resourcePath.replaceAll("\\{" + "tenant_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(tenantId.toString())));
    
    // Each id is encoded and then passed through quoteReplacement so that a dollar sign or
    // backslash in it is inserted literally rather than read as a group reference; a null id
    // throws NullPointerException at toString.
    path = path.replaceAll("\\{" + "site_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(siteId.toString())));
    
    path = path.replaceAll("\\{" + "mesh_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(meshId.toString())));
    
    path = path.replaceAll("\\{" + "device_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(deviceId.toString())));
    

    
    // String.valueOf of a null Integer is "null", so a null repeats leaves the parameter out of
    // the query.
    if (!"null".equals(String.valueOf(repeats)))
    	
      queryParams.put("repeats", String.valueOf(repeats));
    

    
    headerParams.put("CsrmeshApplicationCode", contentType);
  
    // Stripping the key and the braces leaves application/vnd.csrmesh.vd07r24+json, used both as
    // this header and as the accept argument below.
    headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=","").replaceAll("\\{","").replaceAll("\\}",""));

    String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=","").replaceAll("\\{","").replaceAll("\\}","");

    int reux = apiClient.executeRequest(authorization, path, "POST", queryParams, null, headerParams,
            accept, new ApiClient.ResponseCallback() {
              @Override
              public void onResponse(ApiClient.ApiResponse apiResponse) {
                ErrorResponse r = null;
                if (apiResponse.errorMessage != null) {
                  r = (ErrorResponse) ApiClient.parseResponse(apiResponse.errorMessage, "ErrorResponse", ErrorResponse.class);
                }
                // 200 and 202 both count as success and are reported as result code 0; any other
                // status is passed through as the code, and the parsed error, if the response had
                // one, is sent in either case.
                if (apiResponse.statusCode == 200 || apiResponse.statusCode == 202) {
                  if (resultCallback != null) resultCallback.onResult(0, apiResponse.requestId, r);
                }
                else {
                  if (resultCallback != null) resultCallback.onResult(apiResponse.statusCode, apiResponse.requestId, r);
                }
              }
            });
    return reux;
    
  }
  
}
