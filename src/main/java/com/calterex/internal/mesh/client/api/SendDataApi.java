/*
 * Sends a data message to one device as an HTTP POST, with the same path building and headers as
 * the reset request plus optional multiple, repeats and ack query parameters. Before sending it
 * reduces those options to three flags and passes them, with the authorization, accept value and
 * header map, to a SendDataCallback, which needs them both to report the result and to issue a
 * follow-up request. The caller's RequestCallback is handed to executeRequest, and the method
 * returns executeRequest's result.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.RequestCallback;
import com.calterex.internal.mesh.client.api.model.ResultCallback;
import com.calterex.internal.mesh.client.api.model.SendDataResultCallback;
import com.calterex.internal.mesh.client.api.settings.ApiSettings;
import com.calterex.internal.mesh.client.http.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class SendDataApi {

  public int sendData (String tenantId, String siteId, String meshId, String deviceId, String contentType, Integer multiple, Integer repeats, Boolean ack, final RequestCallback requestCallback, final ResultCallback resultCallback, final SendDataResultCallback sendDataResultCallback) {
    ApiClient apiClient = ApiClient.getInstance();
    String authorization = ApiSettings.getAuthorization();
    Map<String, String> queryParams = new HashMap<String, String>();
    Map<String, String> headerParams = new HashMap<String, String>();
    
    // create path and map variables
    String resourcePath = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/data/messages/send_data".replaceAll("\\{format\\}","json");
    
    // the ids go into the path encoded
    String path = resourcePath.replaceAll("\\{" + "tenant_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(tenantId.toString())));
    
    path = path.replaceAll("\\{" + "site_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(siteId.toString())));
    
    path = path.replaceAll("\\{" + "mesh_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(meshId.toString())));
    
    path = path.replaceAll("\\{" + "device_id" + "\\}", java.util.regex.Matcher.quoteReplacement(apiClient.encodeParam(deviceId.toString())));
    

    
    // A null multiple, repeats or ack turns into the string "null" and is omitted from the query.
    if (!"null".equals(String.valueOf(multiple)))
    	
      queryParams.put("multiple", String.valueOf(multiple));
    

    
    if (!"null".equals(String.valueOf(repeats)))
    	
      queryParams.put("repeats", String.valueOf(repeats));
    

    
    if (!"null".equals(String.valueOf(ack)))
    	
      queryParams.put("ack", String.valueOf(ack));
    

    
    headerParams.put("CsrmeshApplicationCode", contentType);
  
    headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=","").replaceAll("\\{","").replaceAll("\\}",""));

    String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=","").replaceAll("\\{","").replaceAll("\\}","");

    // Read back from the query map: a null ack gives ackPresent and ackTrue both false, ack=false
    // gives present but not true, and ack=true gives both true.
    final boolean ackTrue = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
    final boolean ackPresent = queryParams.get("ack") != null;
    // True only for multiple of 2 or more; null, 0 or 1 all give false.
    final Boolean multipleRequested = (multiple != null && multiple > 1);
    int reux = apiClient.executeRequest(authorization, path, "POST", queryParams, requestCallback, headerParams,
            accept, new SendDataCallback(this, resultCallback, ackPresent, ackTrue, apiClient, authorization, accept,
                    headerParams, multipleRequested, sendDataResultCallback));
    return reux;
    
  }
  
}
