/*
 * Denial result that stores only whether the denial is permanent. The constructor discards its
 * PermissionRequest, and create builds one from a permission name.
 */
package com.karumi.dexter.response;

public final class PermissionDeniedResponse {

    private final boolean permanentlyDenied;

    public PermissionDeniedResponse(PermissionRequest permissionRequest, boolean permanentlyDenied) {
        this.permanentlyDenied = permanentlyDenied;
    }

    public static PermissionDeniedResponse create(String permissionName, boolean permanentlyDenied) {
        return new PermissionDeniedResponse(new PermissionRequest(permissionName), permanentlyDenied);
    }

    public boolean isPermanentlyDenied() {
        return permanentlyDenied;
    }
}
