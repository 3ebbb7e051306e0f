package com.alvafen.app.ble.gateway.csr;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * MAC addresses as the app stores them: twelve upper-case hex digits without separators
 * ("AABBCCDDEEFF"). A device's UUID ends with its MAC address (the last six bytes).
 */
public final class MACAddressSanitizer {
    private static final Pattern BARE_MAC = Pattern.compile("[0-9A-F]{12}");
    private static final int MAC_HEX_LENGTH = 12;

    private MACAddressSanitizer() {
    }

    /**
     * @param uuid a device UUID as text ("xxxxxxxx-xxxx-xxxx-xxxx-AABBCCDDEEFF")
     * @return the MAC address the UUID ends with
     */
    public static String sanitizeAddressFromUUID(String uuid) throws InvalidMACAddressException {
        if (uuid == null) {
            throw new InvalidMACAddressException("No UUID");
        }
        final String hex = uuid.replace("-", "").toUpperCase(Locale.US);
        if (hex.length() < MAC_HEX_LENGTH) {
            throw new InvalidMACAddressException("UUID too short for a MAC address: " + uuid);
        }
        return check(hex.substring(hex.length() - MAC_HEX_LENGTH));
    }

    /**
     * @param address a MAC address in any usual form ("aa:bb:cc:dd:ee:ff", "AA-BB-...", bare hex)
     * @return the address as twelve upper-case hex digits
     */
    public static String sanitizeAddressFromAnotherAddress(String address) throws InvalidMACAddressException {
        if (address == null) {
            throw new InvalidMACAddressException("No MAC address");
        }
        return check(address.replace(":", "").replace("-", "").trim().toUpperCase(Locale.US));
    }

    /**
     * @param address twelve hex digits
     * @return the colon-separated upper-case form ("AA:BB:CC:DD:EE:FF"); anything else is returned
     * unchanged
     */
    public static String changeOriginalFormat(String address) {
        if (address == null) {
            return null;
        }
        final String hex = address.toUpperCase(Locale.US);
        if (!BARE_MAC.matcher(hex).matches()) {
            return address;
        }
        final StringBuilder builder = new StringBuilder(17);
        for (int i = 0; i < MAC_HEX_LENGTH; i += 2) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(hex, i, i + 2);
        }
        return builder.toString();
    }

    private static String check(String hex) throws InvalidMACAddressException {
        if (!BARE_MAC.matcher(hex).matches()) {
            throw new InvalidMACAddressException("Not a MAC address: " + hex);
        }
        return hex;
    }
}
