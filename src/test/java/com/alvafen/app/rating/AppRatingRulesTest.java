package com.alvafen.app.rating;

import static org.junit.Assert.assertNull;

import com.alvafen.app.DeviceAccountTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating prompt is not asked while the server's rules do not hold. */
public class AppRatingRulesTest extends DeviceAccountTestBase {

    @Test
    public void noPromptWhileTheServerAsksForMoreConnections() throws Exception {
        servers.api().setRatingConfig(3000, 10, 10);
        AppRatingCoordinatorTest.connectWithALampInTheAccount(this, "norate@example.com");
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
