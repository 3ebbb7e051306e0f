/*
 * Reports the outcome of the follow-up request started after a 202, only through the
 * SendDataResultCallback held by the SendDataCallback that created it.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.SendDataResponse;
import com.calterex.internal.mesh.client.http.ApiClient;

class SendDataRetryCallback implements ApiClient.ResponseCallback {
  final SendDataCallback outer;
  final ErrorResponse r;

  SendDataRetryCallback(SendDataCallback outer, ErrorResponse r) {
    this.outer = outer;
    this.r = r;
  }

  @Override
  public void onResponse(ApiClient.ApiResponse apiResponse2) {
    if (apiResponse2.statusCode == 200) {
      SendDataResponse sendDataResponse = (SendDataResponse) ApiClient.parseResponse(apiResponse2.body, "", SendDataResponse.class);
      if (outer.sendDataResultCallback != null)
        outer.sendDataResultCallback.onSendDataResult(sendDataResponse, 0, apiResponse2.requestId, r);
    }
    else {
      // Failure passes a null response with the retry's status code; the error argument is always
      // the one from the first response, never parsed from this one.
      if (outer.sendDataResultCallback != null)
        outer.sendDataResultCallback.onSendDataResult(null, apiResponse2.statusCode, apiResponse2.requestId, r);
    }
  }
}
