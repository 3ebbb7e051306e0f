package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Firmware;
import com.alvafen.persistence.FirmwareManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The packages of a downloaded firmware file (see {@link OTAUECOParser}).
 */
public final class OTAUFileManager {
    private static final String TAG = OTAUFileManager.class.getSimpleName();

    private OTAUFileManager() {
    }

    /**
     * @return the packages of the firmware's file, or null when the file is missing or unreadable
     */
    public static List<OTAUPackage> getPackagesForFirmware(Firmware firmware) {
        if (firmware == null) {
            return null;
        }
        final File file = new File(FirmwareManager.getFirmwarePath(firmware));
        if (!file.exists()) {
            AviOnLogger.i(TAG, "No firmware file " + file.getPath());
            return null;
        }
        final byte[] image = new byte[(int) file.length()];
        try (InputStream stream = new FileInputStream(file)) {
            int read = 0;
            while (read < image.length) {
                final int count = stream.read(image, read, image.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        } catch (IOException e) {
            AviOnLogger.e(TAG, "Firmware file unreadable: " + e.getMessage());
            return null;
        }
        return OTAUECOParser.parse(image);
    }

    /**
     * @return the checksum the device must compute over the whole image
     */
    public static int getChecksum(Firmware firmware, List<OTAUPackage> packages) {
        return OTAUECOParser.checksumForPackages(packages);
    }
}
