/*
 * Marker for a granted permission; the constructor discards its PermissionRequest, and create
 * builds one from a name.
 */
package com.karumi.dexter.response;

public final class PermissionGrantedResponse {

    public PermissionGrantedResponse(PermissionRequest permissionRequest) {
    }

    public static PermissionGrantedResponse create(String permissionName) {
        return new PermissionGrantedResponse(new PermissionRequest(permissionName));
    }
}
