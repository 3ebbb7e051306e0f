package com.alvafen.app.device.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.ble.MeshConnection;
import com.alvafen.app.changes.AppStatics;
import com.alvafen.app.changes.OtherSession;
import com.alvafen.app.common.dialview.DialView;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.domain.Capability;
import com.alvafen.domain.Device;
import com.alvafen.domain.Location;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Schedules made on the schedule screens, written to the devices and to the server. */
public class ScheduleTest extends AppTestBase {

    private String email;
    private DashboardActivity dashboard;

    /**
     * As the base's wait, with the main looper's clock moving on too (Robolectric's paused looper
     * keeps it still, so work the app posts with a delay, such as the end of a save's progress
     * overlay, would never run).
     */
    @Override
    protected void waitFor(String what, Callable<Boolean> condition) {
        super.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    private Location location() {
        return app().getSession().getCurrentLocation();
    }

    /**
     * A signed-in user whose account holds a bulb (added by another session and brought in by
     * sync), with the phone connected to the mesh through that bulb.
     */
    private SimulatedDevice userWithABulb(String email) {
        this.email = email;
        // The user allowed location at the system's prompt (the scan for the mesh needs it).
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        dashboard = signUp(email);
        waitFor("changes service", () -> app().getChangesService() != null && app().getSession().isReady());
        long home = location().getAviId();
        new OtherSession(servers.api().getUrl(), email, PASSWORD)
                .push("create", "device", home, 7, OtherSession.bulb(7, home, "Porch", "AA:BB:CC:00:00:07"));
        app().getChangesService().updateChanges();
        waitFor("the bulb in the model", () -> !location().getDevices().isEmpty());
        SimulatedDevice bulb = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        // A phone answers the app's location-settings check (Play services, absent here) by
        // resuming the Bluetooth service's scan.
        app().getBLEService().resume();
        waitFor("the mesh", () -> {
            MeshConnection.advertise(bulb);
            return app().getBLEService() != null && app().getBLEService().isMeshActive();
        });
        return bulb;
    }

    /** Answers the name prompt the schedule screen shows for a new schedule. */
    private void answerPrompt(FragmentActivity activity, String text) {
        answerPrompt(activity, ScheduleConfigurationActivity.class.getSimpleName(), text);
    }

    /** Answers yes to the prompt shown under this tag (typing the text first, if any). */
    private void answerPrompt(FragmentActivity activity, String tag, String text) {
        settle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("name prompt", prompt);
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        if (text != null) {
            EditText input = findEditText(dialog.getWindow().getDecorView());
            input.setText(text);
        }
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Schedule schedule(String name) {
        for (Schedule schedule : location().getSchedules()) {
            if (name.equals(schedule.getName())) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Taps Save. On a phone the main thread runs what the tap posts (the progress overlay) at
     * once, before the work the tap starts in the background comes back; here the main looper
     * waits for the test, so that work is held back until the posted work has run.
     */
    private void save(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        BackgroundExecutor.setExecutor(task -> main.post(() -> main.post(() -> BackgroundExecutor.DEFAULT_EXECUTOR.execute(task))));
        try {
            press(activity.findViewById(R.id.save_cancel_bar_save));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        settle();
    }

    @After
    public void forgetTheApplication() {
        waitForTheBackgroundWork();
        AppStatics.reset(app());
    }

    /**
     * From the schedules list: a new weekday schedule drawn on the dial from {@code from} to
     * {@code to}, saved once (the screen then offers Apply). Returns the schedule screen.
     */
    private ScheduleConfigurationActivity newWeekdaySchedule(String name, int fromPosition, int toPosition) {
        ScheduleConfigurationActivity config = drawWeekdaySchedule(name, fromPosition, toPosition);
        save(config);
        return config;
    }

    /** From the schedules list: a new weekday schedule drawn on the dial, not saved yet. */
    private ScheduleConfigurationActivity drawWeekdaySchedule(String name, int fromPosition, int toPosition) {
        ScheduleListActivity list = launch(ScheduleListActivity_.class, new Intent(app(), ScheduleListActivity_.class));
        pressMenu(list, R.id.menu_add);
        ScheduleConfigurationActivity config = launch(ScheduleConfigurationActivity_.class, waitForStart(ScheduleConfigurationActivity_.class));
        answerPrompt(config, name);
        DayCheckGroup days = config.findViewById(R.id.days);
        List<Day> weekdays = Arrays.asList(Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY, Day.FRIDAY);
        for (Day day : Day.all()) {
            CompoundButton button = days.findViewWithTag(day);
            if (button.isChecked() != weekdays.contains(day)) {
                press(button);
            }
        }
        DialView dial = config.findViewById(R.id.schedule_dial);
        dial.getModel().onUserSelection(fromPosition, toPosition);
        return config;
    }

    /**
     * Apply on the schedule screen, then the first device of the list, then Save; the user waits
     * for the end of the progress and closes it.
     */
    private void applyToTheBulb(ScheduleConfigurationActivity config) {
        closeTheOverlay(config);
        waitFor("the Apply button", () -> config.findViewById(R.id.save_cancel_bar_save) != null);
        save(config); // the button now reads "Apply"
        ApplyScheduleActivity apply = launch(ApplyScheduleActivity_.class, waitForStart(ApplyScheduleActivity_.class));
        ListView rows = apply.findViewById(R.id.operable_item_list);
        press(rows.getChildAt(0));
        settle();
        save(apply);
        closeTheOverlay(apply);
    }

    /**
     * Waits for the progress overlay of a save to end and taps its dismiss button. A sunset
     * schedule first writes a year of sun times to the bulb, pausing between the months as the
     * app does: the wait goes on while the app's messages keep reaching the mesh.
     */
    private void closeTheOverlay(FragmentActivity activity) {
        View[] dismiss = new View[1];
        Callable<Boolean> ended = () -> {
            DialogFragment overlay = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("OVERLAY_DIALOG_FRAGMENT_ID");
            View root = overlay == null ? null : overlay.getView() != null ? overlay.getView()
                    : overlay.getDialog() != null ? overlay.getDialog().getWindow().getDecorView() : null;
            dismiss[0] = root != null ? root.findViewById(R.id.dismiss_overlay) : null;
            return dismiss[0] != null && dismiss[0].getVisibility() == View.VISIBLE;
        };
        int delivered = MeshNetwork.get().getDeliveredMessages().size();
        while (true) {
            try {
                waitFor("the end of the overlay", ended);
                break;
            } catch (AssertionError e) {
                if (MeshNetwork.get().getDeliveredMessages().size() == delivered) {
                    throw e;
                }
                delivered = MeshNetwork.get().getDeliveredMessages().size();
            }
        }
        press(dismiss[0]);
        settle();
    }

    private JsonObject onServer(String kind, long key) {
        return servers.api().object(email, location().getAviId(), kind, key);
    }

    private static int at(int hour, int minute) {
        return ScheduleDialModel.positionOf(new Time(hour, minute));
    }

    @Test
    public void aWeekdayScheduleWithADimLevelIsCreatedAndAppliedToTheBulb() {
        SimulatedDevice bulb = userWithABulb("weekdays@example.com");

        ScheduleConfigurationActivity config = drawWeekdaySchedule("Evenings", at(19, 0), at(22, 30));
        press(config.findViewById(R.id.select_dim_mode));
        Intent dimming = new Intent().putExtra(ScheduleConfigurationActivity.SELECTED_DIMMING_EXTRA, 128L);
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivity(), Activity.RESULT_OK, dimming);
        save(config);
        waitFor("the schedule in the model", () -> schedule("Evenings") != null);
        long id = schedule("Evenings").getAviId();
        waitFor("the schedule on the server", () -> onServer("schedules", id) != null);
        applyToTheBulb(config);

        waitFor("the schedule on the bulb", () -> !bulb.getLegacySchedules().isEmpty());
        waitFor("the bulb's schedules on the server", () -> onServer("devices", 7).toString().contains("\"schedules\":[" + id + "]"));
        JsonObject stored = onServer("schedules", id);
        assertEquals("Evenings", stored.get("name").getAsString());
        assertEquals(128, stored.get("dim").getAsInt());
        assertEquals("[\"mon\",\"tue\",\"wed\",\"thu\",\"fri\"]", stored.get("days").toString());
        assertEquals("19:00", stored.getAsJsonObject("range").get("start").getAsString());
        Device device = location().getDevices().get(0);
        assertTrue(device.getSchedules().contains(schedule("Evenings")));
    }

    @Test
    public void editingTheTimesRewritesTheScheduleOnTheBulbAndTheServer() {
        SimulatedDevice bulb = userWithABulb("edit@example.com");
        applyToTheBulb(newWeekdaySchedule("Nights", at(20, 0), at(23, 0)));
        assertTrue(!bulb.getLegacySchedules().isEmpty());
        long id = schedule("Nights").getAviId();
        String written = tableText(bulb);

        ScheduleListActivity list = launch(ScheduleListActivity_.class, new Intent(app(), ScheduleListActivity_.class));
        RecyclerView rows = list.findViewById(R.id.list);
        press(rows.findViewHolderForAdapterPosition(0).itemView);
        ScheduleConfigurationActivity config = launch(ScheduleConfigurationActivity_.class, waitForStart(ScheduleConfigurationActivity_.class));
        DialView dial = config.findViewById(R.id.schedule_dial);
        dial.getModel().onUserSelection(at(21, 15), at(23, 45));
        save(config);

        waitFor("the new times on the server", () -> "21:15".equals(onServer("schedules", id).getAsJsonObject("range").get("start").getAsString()));
        waitFor("the new times on the bulb", () -> !written.equals(tableText(bulb)) && !bulb.getLegacySchedules().isEmpty());
        assertEquals(1, location().getSchedules().size());
    }

    @Test
    public void aLongPressedScheduleIsDeletedFromTheBulbTheModelAndTheServer() {
        SimulatedDevice bulb = userWithABulb("delete@example.com");
        applyToTheBulb(newWeekdaySchedule("Mornings", at(7, 0), at(9, 0)));
        assertTrue(!bulb.getLegacySchedules().isEmpty());
        long id = schedule("Mornings").getAviId();
        waitFor("the schedule on the server", () -> onServer("schedules", id) != null);

        ScheduleListActivity list = launch(ScheduleListActivity_.class, new Intent(app(), ScheduleListActivity_.class));
        RecyclerView rows = list.findViewById(R.id.list);
        longPress(rows.findViewHolderForAdapterPosition(0).itemView);
        answerPrompt(list, "SchedulesListFragment", null);
        closeTheOverlay(list);

        assertTrue(bulb.getLegacySchedules().isEmpty());
        assertEquals(null, schedule("Mornings"));
        assertTrue(location().getDevices().get(0).getSchedules().isEmpty());
        waitFor("the schedule gone from the server", () -> onServer("schedules", id) == null);
    }

    @Test
    public void aBulbMissingItsScheduleIsRepairedFromTheScheduleNotification() {
        SimulatedDevice bulb = userWithABulb("repair@example.com");
        // Another phone of the account put a schedule on the bulb that the bulb never stored, and
        // the server flagged the bulb's schedules.
        OtherSession other = anUnwrittenScheduleOnTheBulb();
        long home = location().getAviId();
        other.push("create", "notification", home, 40, (JsonObject) JsonParser.parseString(
                "{\"avid\":40,\"code\":6,\"level\":\"warning\",\"status\":\"created\",\"action\":{},"
                        + "\"target\":{\"avid\":7,\"type\":\"device\"}}"));
        app().getChangesService().updateChanges();
        waitFor("the schedule on the bulb in the model", () -> schedule("Mornings") != null
                && location().getDevices().get(0).getSchedules().contains(schedule("Mornings")));
        assertTrue(bulb.getLegacySchedules().isEmpty());

        // Notifications, the schedule check-up row, Start.
        openDrawerItem(dashboard, R.drawable.icon_notifications);
        String header = dashboard.getString(R.string.notifications_schedule_checkup_text);
        View[] row = new View[1];
        waitFor("the schedule check-up row", () -> {
            RecyclerView list = dashboard.findViewById(R.id.list);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.header);
                if (title != null && header.contentEquals(title.getText())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        press(row[0]);
        settle();
        DialogFragment prompt = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("OperableItemHelper");
        assertNotNull("the check-up prompt", prompt);
        press(((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        // The check-up restarts the mesh: the phone hears the bulb again.
        waitForTheScheduleOnTheBulb(bulb);
    }

    /**
     * Another session of the account makes a schedule "Mornings" and puts it on the bulb; the
     * bulb does not store it. Returns that session.
     */
    private OtherSession anUnwrittenScheduleOnTheBulb() {
        long home = location().getAviId();
        JsonObject range = new JsonObject();
        range.addProperty("start", "06:30");
        range.addProperty("end", "08:00");
        JsonObject mornings = new JsonObject();
        mornings.addProperty("name", "Mornings");
        mornings.add("days", JsonParser.parseString("[\"sat\",\"sun\"]"));
        mornings.add("range", range);
        OtherSession other = new OtherSession(servers.api().getUrl(), email, PASSWORD);
        other.push("create", "schedule", home, 3, mornings);
        other.push("update", "device", home, 7, (JsonObject) JsonParser.parseString("{\"schedules\":[3]}"));
        return other;
    }

    /** Waits for a schedule entry on the bulb, the phone hearing the bulb (when its mesh restarts). */
    private void waitForTheScheduleOnTheBulb(SimulatedDevice bulb) {
        waitFor("the schedule written to the bulb", () -> {
            MeshConnection.advertise(bulb);
            return !bulb.getLegacySchedules().isEmpty();
        });
    }

    @Test
    public void aLocationsOldSchedulesAreWrittenToItsBulbOnTheNextConnectionAndTheLocationMarkedMigrated() {
        SimulatedDevice bulb = userWithABulb("migrate@example.com");
        anUnwrittenScheduleOnTheBulb();
        // The server now asks this account's app to migrate its locations' schedules.
        servers.api().grantCapability(email, "LOCATION_SCHEDULES_AUTOMIGRATION");
        servers.api().expireTokens(email);
        waitFor("the schedule and the capability", () -> {
            app().getChangesService().updateChanges();
            return schedule("Mornings") != null && !location().getDevices().get(0).getSchedules().isEmpty()
                    && User.getInstance().getCredentials().hasCapability(Capability.LocationSchedulesAutomigration);
        });
        assertTrue(bulb.getLegacySchedules().isEmpty());

        // The mesh connects again with the dashboard on screen.
        app().getBLEService().pauseAndResume();
        waitForTheScheduleOnTheBulb(bulb);
        long home = location().getAviId();
        waitFor("the location marked migrated on the server", () -> servers.api().location(email, home)
                .getAsJsonObject("location").has("schedules_v2_migrated_with"));
    }

    /** The schedule entries the bulb holds (the dimmable bulb takes the first schedule format). */
    private static String tableText(SimulatedDevice device) {
        StringBuilder text = new StringBuilder();
        for (int[] entry : device.getLegacySchedules()) {
            text.append(Arrays.toString(entry));
        }
        return text.toString();
    }

    @Test
    public void aSunsetScheduleWaitsForTheLocationsSunTimesThenGoesToTheBulbWithThem() {
        SimulatedDevice bulb = userWithABulb("sunset@example.com");

        // The user sets the bulb's clock on its settings screen (Info, Sync), then goes back.
        OperableItemSettingsActivity settings = launch(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app()).locator(location().getDevices().get(0).getLocator()).get());
        pressMenu(settings, R.id.menu_info);
        settle();
        press(settings.getSupportFragmentManager().findFragmentByTag("INFO_DIALOG_FRAGMENT_ID").getView().findViewById(R.id.button_sync));
        waitFor("the bulb's clock", bulb::isDateTimeSet);
        settings.onBackPressed();
        waitFor("the dashboard back", () -> resumed(dashboard));

        // No coordinate yet: Save keeps the sunset schedule back.
        ScheduleConfigurationActivity config = newWeekdaySchedule("Dusk", at(18, 0), at(23, 0));
        settle();
        assertEquals(null, schedule("Dusk"));

        // The phone gets a fix: the home takes its position and its sun times.
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor("the sun times", () -> location().getSunConfigurationForToday() != null);

        save(config);
        waitFor("the schedule in the model", () -> schedule("Dusk") != null);
        applyToTheBulb(config);
        waitFor("the schedule on the bulb", () -> !bulb.getLegacySchedules().isEmpty());
        assertTrue(!bulb.getSunriseSunset().isEmpty());
        long id = schedule("Dusk").getAviId();
        waitFor("the schedule on the server", () -> onServer("schedules", id) != null);
        assertEquals("start", onServer("schedules", id).getAsJsonObject("range").get("sunset").getAsString());
    }

    @Test
    public void aScheduleSavedWhileTheServerIsDownReachesItOnALaterSync() throws Exception {
        userWithABulb("offline@example.com");
        int port = servers.api().getPort();
        servers.api().stop();
        try {
            newWeekdaySchedule("Porch at night", at(20, 0), at(23, 0));
            waitFor("the schedule in the model", () -> schedule("Porch at night") != null);
            settle();
        } finally {
            servers.api().start(port);
        }
        long id = schedule("Porch at night").getAviId();
        assertEquals(null, onServer("schedules", id));

        app().getChangesService().updateChanges();
        waitFor("the schedule on the server", () -> onServer("schedules", id) != null);
        assertEquals("Porch at night", onServer("schedules", id).get("name").getAsString());
    }

}
