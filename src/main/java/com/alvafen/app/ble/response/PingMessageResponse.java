package com.alvafen.app.ble.response;

/**
 * The answer to a ping: firmware version, status flags, vendor and product.
 */
public class PingMessageResponse extends MessageResponse {

    /**
     * Bit 0 of the flags byte tells whether the device's date and time have been set.
     */
    public enum PingFlags {
        DATE_TIME_SET,
        DATE_TIME_UNSET;

        public static PingFlags fromFlags(int flags) {
            return (flags & 0x01) != 0 ? DATE_TIME_SET : DATE_TIME_UNSET;
        }
    }

    private final int major;
    private final int minor;
    private final int patch;
    private final int flags;
    private final int vendorId;
    private final int productId;

    public PingMessageResponse(int major, int minor, int patch, int flags, int vendorId, int productId) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.flags = flags;
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public PingFlags getFlags() {
        return PingFlags.fromFlags(flags);
    }

    public int getRawFlags() {
        return flags;
    }

    /**
     * @return the firmware version as "major.minor.patch"
     */
    public String getVersion() {
        return major + "." + minor + "." + patch;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }
}
