package com.alvafen.app.ota.custom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the firmware images of devices updated through the app's own update service: a sequence
 * of packages, each [memory address (4 bytes, big-endian)][length (4 bytes, big-endian)][bytes].
 */
public final class OTAUECOParser {
    private static final int HEADER_SIZE = 8;

    private OTAUECOParser() {
    }

    /**
     * @return the packages, or null when the image is not in this format
     */
    public static List<OTAUPackage> parse(byte[] image) {
        if (image == null) {
            return null;
        }
        final List<OTAUPackage> packages = new ArrayList<>();
        final ByteBuffer buffer = ByteBuffer.wrap(image);
        while (buffer.remaining() > 0) {
            if (buffer.remaining() < HEADER_SIZE) {
                return null;
            }
            final long address = buffer.getInt() & 0xFFFFFFFFL;
            final int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining()) {
                return null;
            }
            final byte[] data = new byte[length];
            buffer.get(data);
            packages.add(new OTAUPackage(address, data));
        }
        return packages;
    }

    /**
     * @return the 16-bit sum of the checksums of all packages
     */
    public static int checksumForPackages(List<OTAUPackage> packages) {
        int sum = 0;
        if (packages != null) {
            for (OTAUPackage otauPackage : packages) {
                sum = (sum + otauPackage.getChecksum()) & 0xFFFF;
            }
        }
        return sum;
    }

    static int checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum = (sum + (b & 0xFF)) & 0xFFFF;
        }
        return sum;
    }
}
