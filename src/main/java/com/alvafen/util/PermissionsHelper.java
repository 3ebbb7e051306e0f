package com.alvafen.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions the app needs (location for Bluetooth scans, storage and
 * camera for item pictures) and tells whether they are granted.
 */
@EBean
public class PermissionsHelper {

    public static final int REQUEST_LOCATION = 3001;
    public static final int REQUEST_STORAGE = 3002;
    public static final int REQUEST_CAMERA = 3003;

    public static boolean isCameraPermissionGranted(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Storage needs no permission from Android 10 on (the app writes only to its own folders). */
    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean isGranted(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for location when it is not granted yet (needed to scan for devices). */
    public void checkForLocation(Activity activity) {
        if (activity == null || isLocationPermissionGranted(activity)) {
            return;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION);
    }

    /**
     * Asks for storage when it is not granted.
     *
     * @param withCamera  also ask for the camera (taking an item's picture)
     * @param onlyIfNeverAsked ask only when the user has not refused before
     * @param withRead    also ask to read storage
     */
    public void checkStoragePermission(Activity activity, boolean withCamera, boolean onlyIfNeverAsked, boolean withRead) {
        if (activity == null) {
            return;
        }
        List<String> permissions = new ArrayList<>();
        if (!isWriteExternalStoragePermissionGranted(activity)) {
            if (onlyIfNeverAsked && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (withRead) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (withCamera && !isCameraPermissionGranted(activity)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_STORAGE);
        }
    }

    public void askForCameraPermission(Activity activity) {
        if (activity == null || isCameraPermissionGranted(activity)) {
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }
}
