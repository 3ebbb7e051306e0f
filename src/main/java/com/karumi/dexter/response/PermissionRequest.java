package com.karumi.dexter.response;

/**
 * A permission to ask for, by its platform name (e.g. android.permission.CAMERA).
 */
public final class PermissionRequest {

    private final String name;

    public PermissionRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Permission name: " + name;
    }
}
