/*
 * Holds the state both update flows share. initialize finds the item in the session's current
 * location and keeps the screen, initialConfiguration records the target firmware and clears any
 * earlier failure, and markAsResolvedOtaNotification records the new firmware in the session and
 * saves it. The getters derive device facts (AviOn id, MAC address, battery power) from the item
 * and its hardware descriptor. Each returns 0, null or false when the item is missing or has no
 * descriptor. currentStep is protected so subclasses can advance it, while processFail is set by
 * the screen and cleared by initialConfiguration and resetCurrentStep.
 */
package com.alvafen.app.ota;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.Product;
import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * What both firmware update view models share: the item being updated and its firmware, the
 * screen, the step reached (0 not started, 1..4 the steps, 5 done) and the retry count.
 */
@EBean
public abstract class OTAUBaseViewModel {
    private static final String TAG = OTAUBaseViewModel.class.getSimpleName();

    @App
    protected AviOnApplication app;
    @Bean
    protected AviOnSession session;
    @Bean
    protected HardwareDescriptorUtils hardwareDescriptorUtils;

    /**
     * view, itemLocator and item stay null until initialize runs.
     */
    protected OTAUViewContext view;
    protected ItemLocator itemLocator;
    protected Item item;
    protected Firmware firmware;
    /**
     * The screen checks this against 4 in step4 and against 5 in onDestroy, so a subclass must
     * keep to that numbering.
     */
    protected int currentStep = 0;
    protected Runnable retryConnectionTimeout;

    /**
     * Neither initialConfiguration nor resetCurrentStep clears this, so the retry count survives a
     * restart of the steps.
     */
    private int retryOTAAttempt = 0;
    private boolean processFail = false;

    /**
     * @param itemLocator the item to update
     * @param view        the screen
     */
    public void initialize(ItemLocator itemLocator, OTAUViewContext view) {
        this.itemLocator = itemLocator;
        this.view = view;
        // This repeats the screen's lookup from afterViews against the session's current location.
        // With no session, no location or no locator, item is null.
        final Location location = session != null ? session.getCurrentLocation() : null;
        this.item = location != null && itemLocator != null ? location.findItem(itemLocator) : null;
    }

    /**
     * Prepares the update to this firmware.
     */
    public void initialConfiguration(Firmware firmware) {
        this.firmware = firmware;
        // A new configuration clears any failure left by an earlier run on the same view model.
        this.processFail = false;
        if (isHardwareDescriptorable()) {
            // The helper is prepared only for items with a descriptor. isBatteryPowered makes the
            // same check before asking it for the product.
            hardwareDescriptorUtils.init((HardwareDescriptorable) item);
        }
        // A null firmware is logged as "?" rather than failing.
        AviOnLogger.i(TAG, "Update of " + getAviId() + " to " + (firmware != null ? firmware.getVersion() : "?"));
    }

    public long getAviId() {
        // 0 when there is no item, so the log line in initialConfiguration still prints.
        return item != null ? item.getAviId() : 0L;
    }

    public Item getItem() {
        return item;
    }

    public Device getDeviceItem() {
        return item instanceof Device ? (Device) item : null;
    }

    public Firmware getFirmware() {
        return firmware;
    }

    public HardwareDescriptor getHardwareDescriptor() {
        // null both for a missing item and for an item without a descriptor, so getMacAddress
        // needs only one null check.
        return isHardwareDescriptorable() ? ((HardwareDescriptorable) item).getHardwareDescriptor() : null;
    }

    public String getMacAddress() {
        final HardwareDescriptor hardwareDescriptor = getHardwareDescriptor();
        return hardwareDescriptor != null ? hardwareDescriptor.getMacAddress() : null;
    }

    public AviOnSession getSession() {
        return session;
    }

    public BluetoothLeService getBLEService() {
        return app.getBLEService();
    }

    public String getString(int resId) {
        return app.getString(resId);
    }

    public int getRetryOTAAttempt() {
        return retryOTAAttempt;
    }

    public void setRetryOTAAttempt(int retryOTAAttempt) {
        this.retryOTAAttempt = retryOTAAttempt;
    }

    public boolean isBatteryPowered() {
        final Product product = isHardwareDescriptorable() ? hardwareDescriptorUtils.getProduct() : null;
        // Boolean.TRUE.equals treats a null answer as false, so a product whose battery power is
        // unknown counts as not battery powered.
        return product != null && Boolean.TRUE.equals(product.isBatteryPowered());
    }

    public boolean isDevice() {
        return item instanceof Device;
    }

    public boolean isHardwareDescriptorable() {
        return item instanceof HardwareDescriptorable;
    }

    public boolean isProcessFail() {
        return processFail;
    }

    /**
     * Called by the screen when a step failed: connection events no longer move the process on.
     */
    public void setProcessFail(boolean processFail) {
        this.processFail = processFail;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void resetCurrentStep() {
        // Going back to step 0 also clears the failure mark, so the flow can run again. The retry
        // count is kept.
        currentStep = 0;
        processFail = false;
    }

    /**
     * The update is done: the item runs this firmware now and no longer needs it.
     */
    public void markAsResolvedOtaNotification() {
        AviOnLogger.i(TAG, "Update of " + getAviId() + " resolved");
        if (session != null) {
            // The session records that the item now runs this firmware, so the item is no longer
            // marked as needing it.
            session.forceUpdateToFirmware(item, firmware);
        }
        // Saved straight away so the new firmware survives a restart of the app.
        saveStatusChange();
    }

    /**
     * Keeps the item's changed status (mesh status, firmware) across restarts.
     */
    public void saveStatusChange() {
        // Without a session there is nothing to save, and the call does nothing.
        if (session != null) {
            session.save();
        }
    }
}
