package com.karumi.dexter.response.listener;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.response.PermissionRequest;

import java.util.List;

/**
 * A multiple permissions listener, notified with the result of checking the requested permissions
 * and when a rationale should be shown for some of them.
 */
public interface MultiplePermissionsListener {

    /**
     * Called with the result of checking the requested permissions.
     *
     * @param report Report of the checked permissions
     */
    void onPermissionsChecked(MultiplePermissionsReport report);

    /**
     * Called when a rationale should be shown for some of the requested permissions.
     *
     * @param permissions The permissions that need a rationale
     * @param token       Token for the current request
     */
    void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token);
}
