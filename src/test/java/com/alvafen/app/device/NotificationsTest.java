/*
 * Each test seeds an account through another phone with devices, groups and notifications, logs in
 * on this phone and checks the dashboard's notifications section: the unread mark on the drawer
 * row, the rows listed, and where tapping a row leads. `notification`, `target` and
 * `wifiUnconfigured` build the JSON objects the server stores. `tap` finds a laid-out row by its
 * header text and presses it. `answerPrompt` reads the texts of the showing prompt before pressing
 * one of its buttons. `unreadMarkShown` builds the drawer's notifications row from its adapter and
 * reads its unread icon.
 */
package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AccountTestBase;
import com.alvafen.app.OtherPhone;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.persistence.ProductsManager_;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import stubs.mesh.MeshNetwork;

import static org.robolectric.Shadows.shadowOf;

/** The notifications section of the dashboard. */
public class NotificationsTest extends AccountTestBase {

    @Test
    public void notificationFromTheServerIsListedMarkedUnreadAndItsActionOpensTheBridgeSettings() {
        // The bridge 401 and the notification aimed at it exist only on the server, so this phone
        // learns of both at login.
        accountOnOtherPhone("nora@example.com")
                .create("rab", OtherPhone.hardware(401, "Porch bridge", 32))
                .create("notification", wifiUnconfigured(501, 401));
        DashboardActivity dashboard = logIn("nora@example.com");
        // The mark is checked before the drawer is opened, so it comes from the fetched
        // notification alone, whose status is "created".
        assertTrue(unreadMarkShown(dashboard));

        openDrawerItem(dashboard, R.drawable.icon_notifications);
        String header = dashboard.getString(R.string.notifications_wifi_configure_text);
        // The rows can arrive after the drawer opens, so the header text is polled rather than
        // read once.
        waitFor("the notification row", () -> textsOn(dashboard).contains(header));
        assertTrue(textsOn(dashboard).contains("Porch bridge"));
        assertTrue(textsOn(dashboard).contains(dashboard.getString(R.string.notifications_wifi_configure_action)));

        RecyclerView list = dashboard.findViewById(R.id.list);
        // Position 0 is the only row, since the account holds a single notification.
        press(list.findViewHolderForAdapterPosition(0).itemView);
        settle();
        Intent opened = startedIntent(RabSettingsActivity_.class);
        assertNotNull(opened);
        // The locator must carry tag RAB and id 401, matching the notification's target type "rab"
        // and avid 401.
        assertEquals(new ItemLocator(Item.Tag.RAB, 401), opened.getSerializableExtra(RabSettingsActivity_.LOCATOR_EXTRA));
    }

    @Test
    public void resolvedNotificationIsNeitherMarkedUnreadNorListed() {
        JsonObject resolved = wifiUnconfigured(502, 402);
        // Same notification as in the test above, but resolved; it must count neither for the mark
        // nor for the list.
        resolved.addProperty("status", "resolved");
        accountOnOtherPhone("olga@example.com")
                .create("rab", OtherPhone.hardware(402, "Garage bridge", 32))
                .create("notification", resolved);
        DashboardActivity dashboard = logIn("olga@example.com");
        assertFalse(unreadMarkShown(dashboard));

        openDrawerItem(dashboard, R.drawable.icon_notifications);
        // The empty view being visible shows that the list has no rows at all.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.empty).getVisibility());
        assertFalse(textsOn(dashboard).contains("Garage bridge"));
    }

    /**
     * With the mesh connected, each other action goes where the code sends it: schedule and group
     * repair ask to start, the firmware update opens the update screen for the device, and a
     * device of the mesh not in the account is found by a ping and restored into it.
     */
    @Test
    public void eachNotificationActionOpensItsTarget() {
        // Group 201 has device 101 as its only member; the group notification also names 101 in
        // its "targets" array.
        JsonObject group = OtherPhone.unit(201, "Upstairs");
        JsonArray members = new JsonArray();
        members.add(101);
        group.add("devices", members);
        JsonObject groupError = notification(513, 3, 201, "group");
        JsonArray targets = new JsonArray();
        targets.add(target(101, "device"));
        groupError.add("targets", targets);
        // Two notifications target device 101, one targets group 201, and one targets id 150,
        // which the account does not hold.
        accountOnOtherPhone("paul@example.com")
                .create("device", OtherPhone.hardware(101, "Hall lamp", 1))
                .create("group", group)
                .create("notification", notification(511, 6, 101, "device"))
                .create("notification", notification(512, 1, 101, "device"))
                .create("notification", groupError)
                .create("notification", notification(514, 4, 150, "item"));
        MeshNetwork.get().addClaimedDevice(101, 30, 1, "00:11:22:33:00:65");
        // Device 150 is claimed on the mesh but absent from the account, which is what the last
        // row's action relies on.
        MeshNetwork.get().addClaimedDevice(150, 30, 1, "00:11:22:33:00:96");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DashboardActivity dashboard = logIn("paul@example.com");
        // What Play services' "location on" answer (absent here) makes the app do: scan for the mesh.
        app().getBLEService().resume();
        // Advertisements are fed again on each poll until the BLE service reports the mesh active.
        waitFor("the mesh", () -> {
            hearDevicesInRange();
            return app().getBLEService().isMeshActive();
        });
        // Waits until the product catalogue holds vendor 30, product 1, the type both mesh devices
        // were added with.
        waitFor("the catalogue", () -> ProductsManager_.getInstance_(app()).find(30, 1).isPresent());
        openDrawerItem(dashboard, R.drawable.icon_notifications);
        // The not-in-account title is waited for as the sign that the rows have been built.
        waitFor("the rows", () -> textsOn(dashboard).contains(dashboard.getString(R.string.notifications_device_not_in_account_title)));

        tap(dashboard, R.string.notifications_schedule_checkup_text);
        // The negative button closes the prompt without starting anything; its text must name
        // "Hall lamp" through the format string.
        assertTrue(answerPrompt(dashboard, AlertDialog.BUTTON_NEGATIVE).contains(dashboard.getString(R.string.start_schedule_check_up, "Hall lamp")));

        tap(dashboard, R.string.notifications_ota_pending_text);
        Intent update = nextStartedActivity();
        // Activities started earlier may still be queued, so intents are skipped until one names
        // the OTA activity; running out leaves null, which the next assert rejects.
        while (update != null && !OTAHelper.OTA_ACTIVITY.equals(update.getComponent().getClassName())) {
            update = nextStartedActivity();
        }
        assertNotNull(update);
        assertEquals(new ItemLocator(Item.Tag.DEVICE, 101), update.getSerializableExtra(OTAHelper.EXTRA_ITEM_LOCATOR));

        tap(dashboard, R.string.notifications_group_repair_text);
        // The prompt is answered with the negative button, so no repair starts; only its message
        // and action texts are checked.
        List<String> groupPrompt = answerPrompt(dashboard, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(groupPrompt.contains(dashboard.getString(R.string.group_repair_message)));
        assertTrue(groupPrompt.contains(dashboard.getString(R.string.group_repair_action)));

        tap(dashboard, R.string.notifications_device_not_in_account_title);
        waitFor("the restored device", () -> {
            // Each poll moves the main looper's clock 500 ms, so the delayed main-thread work that
            // follows the tap can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return AviOnSession_.getInstance_(app()).getCurrentLocation().findItem(150).isPresent();
        });
        // The restored item gets a name built from its id, here 150.
        assertEquals("Restored device #150", AviOnSession_.getInstance_(app()).getCurrentLocation().findItem(150).get().getName());
        // The restored device must also reach the server, under "devices" with id 150 in the
        // current location.
        waitFor("the restored device on the server", () -> servers.api().object("paul@example.com",
                servers.api().currentLocation("paul@example.com"), "devices", 150) != null);
    }

    /** Taps the notification row with this header. */
    private void tap(DashboardActivity dashboard, int header) {
        RecyclerView list = dashboard.findViewById(R.id.list);
        textsOn(dashboard);
        String text = dashboard.getString(header);
        // Only the list's attached children are searched, so a row that is not laid out is never
        // found, and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The header's text must equal the resource string exactly; the first matching row is
            // pressed.
            if (text.equals(((TextView) row.findViewById(R.id.header)).getText().toString())) {
                press(row);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of the prompt on the screen, which is then answered with this button. */
    private static List<String> answerPrompt(DashboardActivity dashboard, int button) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            // Only a PromptDialog whose dialog is showing counts; a fragment that is kept but
            // hidden is skipped.
            if (fragment instanceof PromptDialog && ((PromptDialog) fragment).getDialog() != null
                    && ((PromptDialog) fragment).getDialog().isShowing()) {
                android.app.Dialog dialog = ((PromptDialog) fragment).getDialog();
                // The texts are read before the button is pressed, because the press dismisses the
                // dialog.
                List<String> texts = textsIn(dialog.getWindow().getDecorView());
                press(((AlertDialog) dialog).getButton(button));
                return texts;
            }
        }
        throw new AssertionError("no prompt");
    }

    /**
     * Every notification built here is an unresolved warning with an empty action and a single
     * target of the given type.
     */
    private static JsonObject notification(long avid, int code, long target, String type) {
        JsonObject notification = new JsonObject();
        notification.addProperty("avid", avid);
        notification.addProperty("code", code);
        notification.addProperty("level", "warning");
        notification.addProperty("status", "created");
        notification.add("action", new JsonObject());
        notification.add("target", target(target, type));
        return notification;
    }

    private static JsonObject target(long avid, String type) {
        JsonObject target = new JsonObject();
        target.addProperty("avid", avid);
        target.addProperty("type", type);
        return target;
    }

    private boolean unreadMarkShown(DashboardActivity dashboard) {
        ListView drawer = dashboard.findViewById(R.id.list_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer entries are keyed by the drawable resource id, so the notifications row is
            // the one whose item id equals its icon.
            if (drawer.getAdapter().getItemId(i) == R.drawable.icon_notifications) {
                // A null convert view makes the adapter build a fresh row, so its current unread
                // state is read.
                View row = drawer.getAdapter().getView(i, null, drawer);
                return row.findViewById(R.id.unread_icon).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no notifications row");
    }

    /**
     * Builds the same object as `notification(avid, 8, rab, "rab")`, written out field by field.
     */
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
