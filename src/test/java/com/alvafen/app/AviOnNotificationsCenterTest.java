/*
 * Tests that the notifications center stores a schedule-error notification for a claimed device
 * only once, and that the notification reaches the server's copy of the current location. It then
 * checks that resolving the notification clears the unread state and marks the stored notification
 * resolved. The center is the application's AndroidAnnotations singleton, and the device is
 * claimed before it is used.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.settings.ClaimedDeviceTestBase;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationStatus;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.TargetItem;

import org.junit.Test;

import java.util.Collections;

/** Local notifications kept in the Room database and mirrored to the server. */
public class AviOnNotificationsCenterTest extends ClaimedDeviceTestBase {

    @Test
    public void scheduleErrorIsStoredOnceAndResolvedHereAndOnTheServer() {
        claimedDevice("notes@example.com", 1, "Desk lamp");
        AviOnNotificationsCenter center = AviOnNotificationsCenter_.getInstance_(app());
        TargetItem target = new TargetItem(device.getAviId(), AviOnLocalNotificationTargetItemType.DEVICE);
        int code = AviOnLocalNotificationCode.SCHEDULE_ERROR.getCodeValue();

        center.createScheduleCheckupLocalNotification(Collections.singletonList(device));
        // The second call with the same device must not add another notification; the count of one
        // on the server below checks this.
        center.createScheduleCheckupLocalNotification(Collections.singletonList(device)); // already there
        AviOnLocalNotification stored = center.getLocalNotificationByCodeAndTarget(code, target);
        assertNotNull(stored);
        assertTrue(center.hasLocalNotificationsToRead());
        long locationAvid = servers.api().currentLocation(email);
        // The server copy arrives by sync, so the test polls until the location's JSON mentions a
        // notification, and only then counts the array.
        waitFor("notification on the server", () -> servers.api().location(email, locationAvid).toString().contains("notification"));
        int notificationsOnServer = servers.api().location(email, locationAvid).getAsJsonObject("location").getAsJsonArray("notifications").size();
        assertEquals(1, notificationsOnServer);

        // Resolving takes the same code, device id and target type that the notification was
        // stored under above.
        center.updateLocalNotificationToResolved(AviOnLocalNotificationCode.SCHEDULE_ERROR, device.getAviId(),
                AviOnLocalNotificationTargetItemType.DEVICE, AviOnLocalNotificationActionType.SCHEDULE_REPAIR);

        assertFalse(center.hasLocalNotificationsToRead());
        // Reads the notification back by its id and location, so the status checked is the stored
        // one and not the state of the earlier object.
        assertEquals(AviOnLocalNotificationStatus.RESOLVED, center.getLocalNotification(stored.getAviId(), stored.getLocationId()).getStatus());
    }
}
