package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AccountTestBase;
import com.alvafen.app.OtherPhone;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The notifications section of the dashboard. */
public class NotificationsTest extends AccountTestBase {

    @Test
    public void notificationFromTheServerIsListedMarkedUnreadAndItsActionOpensTheBridgeSettings() {
        accountOnOtherPhone("nora@example.com")
                .create("rab", OtherPhone.hardware(401, "Porch bridge", 32))
                .create("notification", wifiUnconfigured(501, 401));
        DashboardActivity dashboard = logIn("nora@example.com");
        assertTrue(unreadMarkShown(dashboard));

        openSection(dashboard, R.drawable.icon_notifications);
        String header = dashboard.getString(R.string.notifications_wifi_configure_text);
        waitFor("the notification row", () -> textsOn(dashboard).contains(header));
        assertTrue(textsOn(dashboard).contains("Porch bridge"));
        assertTrue(textsOn(dashboard).contains(dashboard.getString(R.string.notifications_wifi_configure_action)));

        RecyclerView list = dashboard.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        Intent opened = startedIntent(RabSettingsActivity_.class);
        assertNotNull(opened);
        assertEquals(new ItemLocator(Item.Tag.RAB, 401), opened.getSerializableExtra(RabSettingsActivity_.LOCATOR_EXTRA));
    }

    @Test
    public void resolvedNotificationIsNeitherMarkedUnreadNorListed() {
        JsonObject resolved = wifiUnconfigured(502, 402);
        resolved.addProperty("status", "resolved");
        accountOnOtherPhone("olga@example.com")
                .create("rab", OtherPhone.hardware(402, "Garage bridge", 32))
                .create("notification", resolved);
        DashboardActivity dashboard = logIn("olga@example.com");
        assertFalse(unreadMarkShown(dashboard));

        openSection(dashboard, R.drawable.icon_notifications);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.empty).getVisibility());
        assertFalse(textsOn(dashboard).contains("Garage bridge"));
    }

    private boolean unreadMarkShown(DashboardActivity dashboard) {
        ListView drawer = dashboard.findViewById(R.id.list_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == R.drawable.icon_notifications) {
                View row = drawer.getAdapter().getView(i, null, drawer);
                return row.findViewById(R.id.unread_icon).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no notifications row");
    }

    private static JsonObject wifiUnconfigured(long avid, long rab) {
        JsonObject notification = new JsonObject();
        notification.addProperty("avid", avid);
        notification.addProperty("code", 8);
        notification.addProperty("level", "warning");
        notification.addProperty("status", "created");
        notification.add("action", new JsonObject());
        JsonObject target = new JsonObject();
        target.addProperty("avid", rab);
        target.addProperty("type", "rab");
        notification.add("target", target);
        return notification;
    }
}
