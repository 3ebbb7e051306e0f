package com.alvafen.app.device.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.changes.AppStatics;
import com.alvafen.app.changes.OtherSession;
import com.alvafen.app.common.dialview.DialView;
import com.alvafen.domain.Device;
import com.alvafen.domain.Location;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Schedules made on the schedule screens, written to the devices and to the server. */
public class ScheduleTest extends AppTestBase {

    private String email;

    private Location location() {
        return app().getSession().getCurrentLocation();
    }

    /**
     * A signed-in user whose account holds a bulb (added by another session and brought in by
     * sync), with the phone connected to the mesh through that bulb.
     */
    private SimulatedDevice userWithABulb(String email) {
        this.email = email;
        signUp(email);
        waitFor("changes service", () -> app().getChangesService() != null && app().getSession().isReady());
        long home = location().getAviId();
        new OtherSession(servers.api().getUrl(), email, PASSWORD)
                .push("create", "device", home, 7, OtherSession.bulb(7, home, "Porch", "AA:BB:CC:00:00:07"));
        app().getChangesService().updateChanges();
        waitFor("the bulb in the model", () -> !location().getDevices().isEmpty());
        SimulatedDevice bulb = MeshNetwork.get().addClaimedDevice(7, 30, 1, "AA:BB:CC:00:00:07");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        waitFor("the mesh", () -> {
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, MeshNetwork.scanResultFor(bulb, -50));
            }
            return app().getBLEService() != null && app().getBLEService().isMeshActive();
        });
        return bulb;
    }

    /** Answers the name prompt the schedule screen shows for a new schedule. */
    private void answerPrompt(FragmentActivity activity, String text) {
        settle();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ScheduleConfigurationActivity.class.getSimpleName());
        assertNotNull("name prompt", prompt);
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        if (text != null) {
            EditText input = findEditText(dialog.getWindow().getDecorView());
            input.setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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

    private void save(Activity activity) {
        activity.findViewById(R.id.save_cancel_bar_save).performClick();
        settle();
    }

    @After
    public void forgetTheApplication() {
        AppStatics.reset(app());
    }

    @Test
    public void aWeekdayScheduleIsCreatedAndAppliedToTheBulb() {
        SimulatedDevice bulb = userWithABulb("weekdays@example.com");

        ScheduleListActivity list = launch(ScheduleListActivity_.class, new Intent(app(), ScheduleListActivity_.class));
        shadowOf(list).clickMenuItem(R.id.menu_add);
        ScheduleConfigurationActivity config = launch(ScheduleConfigurationActivity_.class, waitForStart(ScheduleConfigurationActivity_.class));
        answerPrompt(config, "Evenings");
        DayCheckGroup days = config.findViewById(R.id.days);
        for (Day day : new Day[]{Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY, Day.FRIDAY}) {
            days.findViewWithTag(day).performClick();
        }
        DialView dial = config.findViewById(R.id.schedule_dial);
        dial.getModel().onUserSelection(ScheduleDialModel.positionOf(new Time(18, 0)), ScheduleDialModel.positionOf(new Time(22, 30)));
        Intent dimming = new Intent().putExtra(ScheduleConfigurationActivity.SELECTED_DIMMING_EXTRA, 128L);
        config.findViewById(R.id.select_dim_mode).performClick();
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivity(), Activity.RESULT_OK, dimming);
        save(config);
        waitFor("the schedule in the model", () -> schedule("Evenings") != null);
        long id = schedule("Evenings").getAviId();
        waitFor("the schedule on the server", () -> servers.api().object(email, location().getAviId(), "schedules", id) != null);

        save(config); // "Apply"
        ApplyScheduleActivity apply = launch(ApplyScheduleActivity_.class, waitForStart(ApplyScheduleActivity_.class));
        android.widget.ListView rows = apply.findViewById(R.id.operable_item_list);
        rows.getAdapter().getView(0, null, rows).performClick();
        settle();
        save(apply);

        waitFor("the schedule on the bulb", () -> !bulb.getSchedules().isEmpty());
        waitFor("the association on the server", () -> servers.api().object(email, location().getAviId(), "devices", 7)
                .getAsJsonArray("schedules").toString().contains(String.valueOf(id)));
        JsonObject stored = servers.api().object(email, location().getAviId(), "schedules", id);
        assertEquals("Evenings", stored.get("name").getAsString());
        assertEquals(128, stored.get("dim").getAsInt());
        assertEquals(5, stored.getAsJsonArray("days").size());
        Device device = location().getDevices().get(0);
        assertTrue(device.getSchedules().contains(schedule("Evenings")));
    }
}
