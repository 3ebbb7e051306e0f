/*
 * Holds a device's hardware identity (vendor, product code, MAC address), one firmware version
 * string per microcontroller, and its mesh status, remote status and signal strength. The matching
 * Product is looked up from the application's products manager by vendor and product code, then
 * cached until productOutdated clears it. Firmware arrays are padded with BASE_FIRM_VERSION up to
 * the product's microcontroller count. Version checks for scenes, multi-association and trimming
 * read slot AVION_CONTROLLER_ID (0) of that array.
 */
package com.alvafen.domain;

import com.alvafen.app.AviOnApplication;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;

/*
    Every HardwareDescriptor contains a macAddress and a set of firmware versions,
    one per microcontroller of its product.
 */

@SuppressWarnings("WeakerAccess")
public class HardwareDescriptor implements Serializable {

    // Version used for microcontrollers whose firmware is not known
    public static String BASE_FIRM_VERSION = "0.0.0";

    /**
     * Sentinel RSSI values; currentRssi starts at RSSI_VALUE_DEFAULT until setCurrentRssi stores a
     * reading.
     */
    public static final int RSSI_VALUE_UNKNOWN = -9999;
    public static final int RSSI_VALUE_DEFAULT = -999;

    /**
     * Lowest controller firmware version that counts as scene-capable in hasScenesFirmware and
     * hasSceneFirmwareAvailable.
     */
    private static String SCENE_VERSION = "1.10.0";

    @Expose protected int productID = 0;
    @Expose protected int vendor = 0;
    @Expose protected String macAddress = "";
    /**
     * Indexed by microcontroller id; null after the no-argument constructor until getFirmwares can
     * fill it from a product.
     */
    @Expose protected String[] firmwares;
    @Expose protected MeshStatus meshStatus = MeshStatus.AVAILABLE; //default status
    @Expose protected RemoteStatus remoteStatus = RemoteStatus.UNDEFINED;
    @Expose private int currentRssi = RSSI_VALUE_DEFAULT;

    private static int AVION_CONTROLLER_ID = 0;

    /**
     * Cache for getProduct; null until a lookup succeeds or after productOutdated.
     */
    private Product product;


    protected String ip;


    public HardwareDescriptor () {
    }

    /**
     * vendor and productID must be assigned before getProduct runs, because the lookup uses them.
     */
    public HardwareDescriptor (int vendor, int productID, String macAddress, String[] firmwares, MeshStatus meshStatus) {
        this.vendor = vendor;
        this.productID = productID;
        this.macAddress = macAddress;
        this.meshStatus = meshStatus;

        int numberOfMicrocontrollers = 0;
        if (getProduct() != null)
            numberOfMicrocontrollers = getProduct().getMicrocontrollers();

        // Example: a product with 3 microcontrollers and {"1.2.0"} gives
        // {"1.2.0","0.0.0","0.0.0"}. With no product found the count is 0, so a null argument
        // becomes an empty array rather than staying null.
        if (firmwares == null || firmwares.length < numberOfMicrocontrollers) {
            loadFirmwares(firmwares, numberOfMicrocontrollers);
        } else {
            this.firmwares = firmwares;
        }
    }

    /**
     * True when Firmware.isCandidateVersionNewer judges firmVersion newer than the stored version
     * for that microcontroller. Callers negate it to mean "installed version is at least
     * firmVersion". Throws ArrayIndexOutOfBoundsException if the array has no slot at
     * controllerID.
     */
    private boolean isNewFirmVersion (String firmVersion, int controllerID) {
        return Firmware.isCandidateVersionNewer(firmVersion, getFirmwares()[controllerID]);
    }

    private void loadFirmwares (String[] newFirmwares, int products) {
        // Missing versions are filled with the base version
        String[] firm = new String[products];

        int firmSize = 0;
        if (newFirmwares != null)
            firmSize = newFirmwares.length;

        // Copies up to `products` given entries and fills the rest with the base version.
        for (int firmId = 0; firmId < products; firmId++) {
            if (firmId < firmSize)
                firm[firmId] = newFirmwares[firmId];
            else
                firm[firmId] =BASE_FIRM_VERSION;
        }
        this.firmwares = firm;
    }

    /**
     * Grows the array only when index is past its end. Slots added between the old end and index
     * stay null, not the base version: length 2 and index 3 gives length 4 with slot 2 null.
     */
    public void addFirmware(String value, int index) {
        String[] firmOld = new String[Math.max(index + 1, firmwares.length)];
        for (int inIndex = 0; inIndex < firmwares.length; inIndex++) {
            firmOld[inIndex] = firmwares[inIndex];
        }
        firmOld[index] = value;
        firmwares = firmOld;
    }

    public boolean compareMacAddress (String compare) {
        return macAddress.equalsIgnoreCase(compare);
   }

    /**
     * Walks the product's firmware list by position, bounded by the device's array length. Each
     * entry is compared against the installed version at that entry's own microcontroller id, and
     * the first newer one is returned. Returns null when there is no array, no product, or nothing
     * newer.
     */
    public Firmware firmwareToUpdate () {
        Firmware firmware;
        if (firmwares == null || getProduct() == null)
            return null;

        for (int firmID = 0; firmID < getFirmwares().length; firmID++) {
            if (firmID < getProduct().getFirmwares().size()) {
                firmware = getProduct().getFirmwares().get(firmID);
                if (firmware != null && getFirmwares().length > firmware.getMicrocontrollerId()) {
                    if (firmware.isNewerThanVersion(getFirmwares()[firmware.getMicrocontrollerId()]))
                        return firmware;
                }
            }
        }

        return null;
    }

    public String getAvionFirmware() {
        return getFirmwares()[AVION_CONTROLLER_ID];
    }


    /**
     * Reports the full version array under "versions" and the mesh status name under
     * "mesh_status".
     */
    public Map<String, Object> getChanges() {
        Map<String, Object> changes = Maps.newHashMap();

        changes.put("versions", getFirmwares());
        changes.put("mesh_status", getMeshStatus().toString());

        return changes;
    }

    public int getCurrentRssi () { return currentRssi; }

    /**
     * Fills the array with base versions only when it is null and a product is found; otherwise it
     * can still return null.
     */
    public String[] getFirmwares() {
        if (firmwares == null && getProduct() != null) {
            loadFirmwares(null, getProduct().getMicrocontrollers());
        }
        return firmwares;
    }

    /**
     * Example: "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6". With an odd length, the last single
     * character forms its own group.
     */
    public String getFormattedMacAddress() {
        return Joiner.on(":")
                .skipNulls()
                .join(Splitter.fixedLength(2)
                .split(macAddress));
    }

    public String getIp() {
        return ip;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public MeshStatus getMeshStatus () {
        return meshStatus;
    }

    /**
     * A failed lookup is not cached, so it is retried on every call until the product is found.
     */
    public Product getProduct () {
        if (product == null) {
            Optional<Product> maybeProduct = AviOnApplication.getInstance().getProductsManager().find(vendor, productID);
            if (maybeProduct.isPresent()) {
                product = maybeProduct.get();
            }
        }
        return product;
    }

    public int getProductID() {
        return productID;
    }

    public RemoteStatus getRemoteStatus() {
        return remoteStatus;
    }

    public int getVendor() {
        return vendor;
    }

    public Boolean hasClock(){
        return (getProduct() != null) && getProduct().hasClock();
    }

    /**
     * Checks the product's main firmware, not what the device runs: true when its version equals
     * SCENE_VERSION or is newer.
     */
    public boolean hasSceneFirmwareAvailable() {
        if (getProduct() == null)
            return false;
        Optional<Firmware> maybeFirmware = getProduct().getMainFirmware();
        boolean available = false;

        if (maybeFirmware.isPresent()) {
            Firmware firmware = maybeFirmware.get();
            if (firmware.getVersion() != null) {
                available = firmware.getVersion().equals(SCENE_VERSION) || Firmware.isCandidateVersionNewer(firmware.getVersion(), SCENE_VERSION);
            }
        }

        return available;
    }

    /**
     * Checks the installed controller firmware. The placeholder "0.0.0" gives false directly;
     * "1.9.5" gives false because SCENE_VERSION is newer; "1.10.0" gives true.
     */
    public boolean hasScenesFirmware() {
        return !BASE_FIRM_VERSION.equals(getFirmwares()[AVION_CONTROLLER_ID]) && !isNewFirmVersion(SCENE_VERSION, AVION_CONTROLLER_ID);
    }

    public Boolean isBatteryPowered(){
        return (getProduct() != null) && getProduct().isBatteryPowered();
    }

    public boolean isFirmwareNeedsUpdate () {
        return firmwareToUpdate() != null;
    }

    /**
     * True if any of the product's firmwares reports isAvailable; once one does, the || skips the
     * calls for the rest.
     */
    public boolean isFirmwareUpdateAvailable () {
        boolean updateAvailable = false;

        if (getProduct() != null) {
            for (Firmware firmware : getProduct().getFirmwares()) {
                updateAvailable = updateAvailable || firmware.isAvailable();
            }
        }
        return updateAvailable;
    }

    public boolean isOnDFUStatus () {
        return MeshStatus.DFU.equals(meshStatus);
    }

    public boolean isOnline(){
        return RemoteStatus.ONLINE.equals(getRemoteStatus());
    }

    /**
     * Drops the cached product so the next getProduct call looks it up again.
     */
    public void productOutdated() {
        product = null;
    }

    public void setCurrentRssi(int rssi) { currentRssi = rssi; }

    /**
     * Stores the array as given, without padding to the microcontroller count.
     */
    public void setFirmwares (final String[] firmwares) {
        this.firmwares = firmwares;
    }

    public void setMacAddress (String mac) {
        macAddress = mac;
    }

    public void setMeshStatus (MeshStatus meshStatus) {
        this.meshStatus = meshStatus;
    }

    public void setRemoteStatus(RemoteStatus status) {
        this.remoteStatus = status;
    }

    public boolean statusOnDFU() {
        return MeshStatus.DFU.equals(meshStatus);
    }

    /**
     * Reads the cached product field, not getProduct, so it is false until the product has been
     * loaded. With a minimum version, the installed controller firmware must be at least that
     * version; otherwise the product's custom-association flag decides.
     */
    public boolean supportsMultiAssociation () {
        if (product != null) {
            String minVersion = product.getControllerMultiAssociationMinVersion();
            if (!Strings.isNullOrEmpty(minVersion)) {
                return !isNewFirmVersion(minVersion, AVION_CONTROLLER_ID);
            } else {
                return product.isCustomAssociation();
            }
        }

        return false;
    }

    public boolean supportsSpeaker () {
        return product != null && product.hasSpeaker();
    }

    /**
     * Also reads the cached field; false when no product is loaded or no minimum version is set.
     */
    public boolean supportsTrimming () {
        String minVersion = product != null ? product.getTrimmingMinVersion() : null;
        if (!Strings.isNullOrEmpty(minVersion)) {
            return !isNewFirmVersion(minVersion, AVION_CONTROLLER_ID);
        } else {
            return false;
        }
    }

    public void updateIp (String ip) {
        this.ip = ip;
    }
}
