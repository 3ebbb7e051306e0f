/*
 * Makes the server announce a set MD5 for firmware 1 and lets a second sign-in download that
 * firmware. It then checks that the phone kept no file for it and that the update screen reports
 * the firmware up to date with its start button disabled.
 */
package com.alvafen.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.DeviceAccountTestBase;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.ota.OTAUActivity;
import com.alvafen.app.ota.OTAUActivity_;
import com.alvafen.domain.Device;

import org.junit.Test;

import java.io.File;

/** The MD5 check of a downloaded firmware file. */
public class FirmwareManagerTest extends DeviceAccountTestBase {

    @Test
    public void firmwareThatFailsItsChecksumIsDroppedAndNotOffered() throws Exception {
        DashboardActivity dashboard = signUpClosingScreens("damaged@example.com");
        addDeviceOnTheServer(7, 30, 1, "AA:BB:CC:00:00:07", "1.0.0");
        // The count is read before signing in again, so the wait below sees a download caused by
        // this sign-in and not an earlier one.
        int downloads = servers.api().firmwareDownloads(1);
        servers.api().announceFirmwareMd5(1, "00000000000000000000000000000000");
        try {
            dashboard = signInAgain(dashboard, "damaged@example.com");
            waitFor("the download", () -> servers.api().firmwareDownloads(1) > downloads);
            // Lets the app finish handling the downloaded file before the file check below, since
            // the server's count can rise before the app is done with it.
            settle();
        } finally {
            // This sits in finally so the announced MD5 is withdrawn even when the sign-in or the
            // wait throws.
            servers.api().announceFirmwareMd5(1, null);
        }

        Device device = (Device) item(7);
        assertFalse(new File(FirmwareManager.getFirmwarePath(device.getHardwareDescriptor().firmwareToUpdate())).exists());
        OTAHelper.startOTA(device, dashboard);
        OTAUActivity screen = launch(OTAUActivity_.class, waitForStart(OTAUActivity_.class));
        assertEquals("Firmware up to date", ((TextView) screen.findViewById(R.id.otau_status)).getText().toString());
        assertFalse(screen.findViewById(R.id.otau_start).isEnabled());
    }

}
