/*
 * Handles the first response to a send-data request and picks how to report it from the status and
 * the ack flags. With ack explicitly false a success is reported at once through ResultCallback;
 * otherwise a 202 is parsed from the body as a retry instruction and passed to RetryHandler, whose
 * response goes to a SendDataRetryCallback that reads this object's SendDataResultCallback. A 200
 * with ack absent or true is parsed as a SendDataResponse and sent to SendDataResultCallback,
 * while any other status goes to ResultCallback with the status as code.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResultCallback;
import com.calterex.internal.mesh.client.api.model.RetryRequest;
import com.calterex.internal.mesh.client.api.model.SendDataResponse;
import com.calterex.internal.mesh.client.api.model.SendDataResultCallback;
import com.calterex.internal.mesh.client.http.ApiClient;
import com.calterex.internal.mesh.client.http.RetryHandler;

import java.util.Map;

class SendDataCallback implements ApiClient.ResponseCallback {
  final ResultCallback resultCallback;
  final boolean ackPresent;
  final boolean ackTrue;
  final ApiClient apiClient;
  final String authorization;
  final String acceptHeader;
  /**
   * The same header map SendDataApi filled, kept by reference and reused for the retry request.
   */
  final Map headers;
  final Boolean multipleRequested;
  final SendDataResultCallback sendDataResultCallback;

  SendDataCallback(SendDataApi sendDataApi_imp, ResultCallback resultCallback, boolean ackPresent, boolean ackTrue,
                   ApiClient apiClient, String authorization, String acceptHeader, Map hearderParameters, Boolean multipleRequested,
                   SendDataResultCallback sendDataResultCallback) {

    this.resultCallback = resultCallback;
    this.ackPresent = ackPresent;
    this.ackTrue = ackTrue;
    this.apiClient = apiClient;
    this.authorization = authorization;
    this.acceptHeader = acceptHeader;
    this.headers = hearderParameters;
    this.multipleRequested = multipleRequested;
    this.sendDataResultCallback = sendDataResultCallback;

  }

  @Override
  public void onResponse(ApiClient.ApiResponse apiResponse) {
    ErrorResponse r = null;
    if (apiResponse.errorMessage != null) {
      r = (ErrorResponse) ApiClient.parseResponse(apiResponse.errorMessage, "ErrorResponse", ErrorResponse.class);
    }
    if (apiResponse.statusCode == 200 || apiResponse.statusCode == 202) {
      if (ackPresent && !ackTrue) {
        // With ack explicitly false, 200 and 202 both end here with code 0 and no retry or
        // response parsing.
        if (resultCallback != null) resultCallback.onResult(0, apiResponse.requestId, r);
      }
      else if (apiResponse.statusCode == 202) {
        // The caller gets code 0 for the accepted request now, and the data result arrives later
        // through the retry path.
        if (resultCallback != null) resultCallback.onResult(0, apiResponse.requestId, r);
        // We have been sent a retry. So send a new request.
        RetryRequest retryRequest = (RetryRequest) ApiClient.parseResponse(apiResponse.body, "", RetryRequest.class);
        // The error parsed from this 202, if any, travels with the retry callback and is reported
        // along with its outcome.
        RetryHandler.getInstance().retry(apiClient, authorization, acceptHeader, headers, multipleRequested, retryRequest, apiResponse.requestId, new SendDataRetryCallback(this, r));
      }
      else if (apiResponse.statusCode == 200) {
        SendDataResponse sendDataResponse = (SendDataResponse) ApiClient.parseResponse(apiResponse.body, "", SendDataResponse.class);
        if (sendDataResultCallback != null)
          sendDataResultCallback.onSendDataResult(sendDataResponse, 0, apiResponse.requestId, r);
      }
    }
    else {
      if (resultCallback != null) resultCallback.onResult(apiResponse.statusCode, apiResponse.requestId, r);
    }
  }

}
