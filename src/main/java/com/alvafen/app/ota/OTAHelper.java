package com.alvafen.app.ota;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.Item;

/**
 * Opens the firmware update screen and shows the "update available" and "in update mode" marks
 * of an item.
 */
public final class OTAHelper {
    private static final String TAG = OTAHelper.class.getSimpleName();

    /**
     * The update screen; its class is looked up by name because the screen belongs to the update
     * flow, not to the callers.
     */
    public static final String OTA_ACTIVITY = "com.alvafen.app.ota.OTAUActivity_";
    public static final String EXTRA_ITEM_LOCATOR = "itemLocator";

    private OTAHelper() {
    }

    public static void startOTA(Item item, Activity activity) {
        if (item == null || activity == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(activity, OTA_ACTIVITY);
        intent.putExtra(EXTRA_ITEM_LOCATOR, item.getLocator());
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            AviOnLogger.e(TAG, "No update screen: " + e.getMessage());
        }
    }

    /**
     * Shows the alert icon when a newer firmware is available and updates are allowed (and the
     * device is not already in update mode).
     */
    public static void showAlertIcon(HardwareDescriptor hardwareDescriptor, View alertIcon, View container, View dfuAlertIcon,
                                     boolean upgradingAvailable) {
        final boolean show = hardwareDescriptor != null && upgradingAvailable && !hardwareDescriptor.isOnDFUStatus()
                && hardwareDescriptor.isFirmwareNeedsUpdate();
        if (alertIcon != null) {
            alertIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (show && dfuAlertIcon != null) {
            dfuAlertIcon.setVisibility(View.INVISIBLE);
        }
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the update-mode icon when the device is stuck in its boot-loader (an update to
     * finish).
     */
    public static void showDFUAlertIcon(HardwareDescriptor hardwareDescriptor, View dfuAlertIcon, View alertIcon,
                                        boolean upgradingAvailable) {
        final boolean show = hardwareDescriptor != null && upgradingAvailable && hardwareDescriptor.isOnDFUStatus();
        if (dfuAlertIcon != null) {
            dfuAlertIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (show && alertIcon != null) {
            alertIcon.setVisibility(View.INVISIBLE);
        }
    }
}
