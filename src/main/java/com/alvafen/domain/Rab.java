/*
 * Models a Rab device as an Item with a hardware descriptor, a UUID and Wi-Fi settings (SSID and
 * authentication method). The UUID constructor first runs the id constructor, then replaces the
 * default descriptor with one built from the codes and serial number and marks it OFFLINE. Online,
 * offline and configured checks all read the descriptor's remote status, and getChanges adds the
 * descriptor's own changes and Wi-Fi fields to the base item changes for sync.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import java.util.Map;
import java.util.UUID;

public class Rab
        extends Item
        implements HardwareDescriptorable {

    @Expose
    protected String ssid;
    /**
     * Raw SSID bytes are kept separately from the string form and are not part of the exposed
     * fields.
     */
    protected byte[] ssidBytes;
    @Expose
    protected AuthenticationMethod authenticationMethod;
    @Expose
    protected HardwareDescriptor hardwareDescriptor;
    protected UUID uuid;

    //<editor-fold desc="HardwareDescriptorable">
    @Override
    public boolean canUseAsBridge() {
        return false;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }
    //</editor-fold>

    public Rab(long aviId) {
        // Starts with an empty descriptor and clears pictureID so the device has no default image.
        super(aviId);

        //hardware
        this.hardwareDescriptor = new HardwareDescriptor();

        //no default image
        this.pictureID = null;
    }

    public Rab(UUID uuid,
               int vendorCode,
               int productCode,
               String serialNumber,
               Product product) {
        // Keeps the low 64 bits of the UUID, narrows them to int and widens the result back to
        // long as the id, so only the lowest 32 bits survive; a low part of 0x100000005 gives id
        // 5.
        this((int) uuid.getLeastSignificantBits());

        this.uuid = uuid;
        // Replaces the descriptor made by the delegated constructor, so the status must be set
        // after this call to land on the new descriptor.
        createHardwareDescriptor(vendorCode, productCode, serialNumber);
        getHardwareDescriptor()
                .setRemoteStatus(RemoteStatus.OFFLINE);
    }

    //<editor-fold desc="Type">
    @Override
    public Tag getTypeTag() {
        return Tag.RAB;
    }
    //</editor-fold>

    //<editor-fold desc="Sync">
    @Override
    public Map<String, Object> getChanges(final ChangesObservable original) {
        Map<String, Object> changes = super.getChanges(original);
        // With no original, only the base changes are returned; the cast below fails if the
        // original is not a Rab.
        if (original != null) {
            Rab originalRab = (Rab) original;
            changes.putAll(getHardwareDescriptor().getChanges());
            // The SSID is sent only when it is non-null and differs from the original, so setting
            // it back to null never produces a change.
            if (null != getSsid()
                    && !getSsid().equals(originalRab.getSsid())) {
                changes.put("ssid", getSsid());
            }
            if (null != getAuthenticationMethod()) {
                // The method is sent as its enum ordinal whenever it is set, changed or not; WPA2
                // becomes 4, so reordering AuthenticationMethod changes the values sent.
                changes.put("auth_method", getAuthenticationMethod().ordinal());
            }
        }
        return changes;
    }
    //</editor-fold>

    //<editor-fold desc="Getters/Setters">
    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return hardwareDescriptor;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public boolean isOnline() {
        final RemoteStatus remoteStatus = getHardwareDescriptor().getRemoteStatus();
        // UPDATING counts as online as well as ONLINE.
        return RemoteStatus.ONLINE.equals(remoteStatus)
                || RemoteStatus.UPDATING.equals(remoteStatus);
    }

    public boolean isOffline() {
        final RemoteStatus remoteStatus = getHardwareDescriptor().getRemoteStatus();
        return RemoteStatus.OFFLINE.equals(remoteStatus);
    }

    public boolean isConfigured() {
        final RemoteStatus remoteStatus = getHardwareDescriptor().getRemoteStatus();
        // Any of the three known states means the device has been set up; a null status or any
        // other value gives false.
        return RemoteStatus.ONLINE.equals(remoteStatus)
                || RemoteStatus.OFFLINE.equals(remoteStatus)
                || RemoteStatus.UPDATING.equals(remoteStatus);
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(final String ssidWifi) {
        this.ssid = ssidWifi;
    }

    public void setSsidBytes(final byte[] ssidBytes) {
        this.ssidBytes = ssidBytes;
    }

    public boolean hasSSIDConfigured() {
        return !Strings.isNullOrEmpty(getSsid());
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }
    //</editor-fold>

    //<editor-fold desc="Utils">
    @Override
    protected String makeDefaultName() {
        return "Rab #" + getAviId();
    }

    @Override
    public void createHardwareDescriptor(int vendorCode, int productCode, String serialNumber) {
        // Passes null for features and mesh status.
        createHardwareDescriptor(vendorCode, productCode, serialNumber, null, null);
    }

    @Override
    public void createHardwareDescriptor(int vendorCode, int productCode, String serialNumber,
                                         String[] featureArray, MeshStatus meshStatus) {
        hardwareDescriptor = new HardwareDescriptor(vendorCode, productCode, serialNumber, featureArray, meshStatus);
    }
    //</editor-fold>

    public enum AuthenticationMethod {
        UNDEFINED,
        OPEN,
        WEP,
        WPA,
        WPA2
    }
}
