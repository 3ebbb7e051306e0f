package com.karumi.dexter.response.handler;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.response.PermissionDeniedResponse;
import com.karumi.dexter.response.PermissionGrantedResponse;
import com.karumi.dexter.response.PermissionRequest;

/**
 * A permission listener, notified when a given permission is granted or denied and when a
 * rationale should be shown for it.
 */
public interface PermissionListener {

    /**
     * Called when the permission has been granted.
     *
     * @param response Response for the granted permission
     */
    void onPermissionGranted(PermissionGrantedResponse response);

    /**
     * Called when the permission has been denied.
     *
     * @param response Response for the denied permission
     */
    void onPermissionDenied(PermissionDeniedResponse response);

    /**
     * Called when a rationale should be shown for the permission.
     *
     * @param permission Permission request
     * @param token      Token for the current request
     */
    void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token);
}
