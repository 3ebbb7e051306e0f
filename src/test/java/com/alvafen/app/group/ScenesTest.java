/*
 * Makes a scene of two claimed bulbs dimmed to 180 and 60 and checks it on the bulbs, in the app
 * and on the server. Running the scene must bring each bulb back to its level, and stopping it
 * must send each bulb a stop message. Taking a member out must delete the scene from one bulb. A
 * transition saved on the scene must reach both bulbs' level tables and the server.
 * createSceneOfTwo sets the fields and must run first. transitionOf and stopReached read the
 * simulated bulbs' stored tables and received messages.
 */
package com.alvafen.app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.NumberPicker;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.add.ClaimSupport;
import com.alvafen.app.device.details.TransitionsDetailActivity;
import com.alvafen.app.device.details.TransitionsDetailActivity_;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity;
import com.alvafen.domain.Device;
import com.alvafen.domain.Scene;
import com.alvafen.domain.Transition;

import org.junit.Test;

import java.util.List;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Scenes: made of two claimed devices on the members screen, run and stopped, their members changed. */
public class ScenesTest extends ClaimSupport {
    private SimulatedDevice first;
    private SimulatedDevice second;
    private DashboardActivity dashboard;

    @Test
    public void aSceneOfTwoRunsBothDevicesToItsStateAndStops() {
        Scene scene = createSceneOfTwo("scene@example.com");
        long location = servers.api().currentLocation("scene@example.com");
        // The scene must reach the server before the bulbs are changed under it.
        waitInTime("the scene on the server", () -> servers.api().object("scene@example.com", location, "scenes", scene.getAviId()) != null);
        // Switched elsewhere (say, at the wall) after the scene was made.
        first.setDimLevel(10);
        second.setDimLevel(10);

        press(dashboardRow(dashboard, scene.getAviId()).findViewById(R.id.button_on));
        // Running the scene restores the levels captured when it was made: 180 and 60 from
        // createSceneOfTwo, not the 10 set just above.
        waitInTime("both devices in the scene's state", () -> first.getDimLevel() == 180 && second.getDimLevel() == 60);

        press(dashboardRow(dashboard, scene.getAviId()).findViewById(R.id.button_off));
        // Stop is checked by the message each bulb received, not by a level, since the test does
        // not state which level a stop leaves.
        waitInTime("the stop on both devices", () -> stopReached(first, scene) && stopReached(second, scene));
    }

    @Test
    public void aMemberTakenOutOfASceneIsDeletedFromItsDevice() {
        Scene scene = createSceneOfTwo("scenemembers@example.com");
        OperableItemSettingsActivity settings = openSettingsOf(dashboard, scene.getAviId());
        press(menuButton(settings.getWindow().getDecorView(), settings.getString(R.string.scene_members)));
        MembersActivity members = launch(MembersActivity_.class, waitForStartInTime(MembersActivity_.class));
        ListView list = members.findViewById(R.id.members_list);
        press(list.getChildAt(1 - list.getFirstVisiblePosition()));
        pressMenu(members, R.id.menu_save);

        int id = (int) scene.getAviId();
        // The != on two booleans holds when exactly one bulb still has the scene.
        waitInTime("one device left in the scene", () -> first.getScenes().contains(id) != second.getScenes().contains(id));
        long location = servers.api().currentLocation("scenemembers@example.com");
        // The app's member list and the server's "members" array must both be down to one.
        waitInTime("one member left in the app and on the server", () -> ((Scene) location().findItem(scene.getAviId()).get()).getMembers().size() == 1
                && servers.api().object("scenemembers@example.com", location, "scenes", scene.getAviId()).getAsJsonArray("members").size() == 1);
    }

    @Test
    public void aSceneTransitionIsWrittenToItsDevicesAndTheServer() {
        Scene scene = createSceneOfTwo("transition@example.com");
        OperableItemSettingsActivity settings = openSettingsOf(dashboard, scene.getAviId());
        press(menuButton(settings.getWindow().getDecorView(), settings.getString(R.string.scene_transition)));
        TransitionsDetailActivity screen = launch(TransitionsDetailActivity_.class, waitForStartInTime(TransitionsDetailActivity_.class));
        // The transition is enabled, given a duration of 5 and set to the from-status type before
        // saving; the assertions below check these three settings.
        press(screen.findViewById(R.id.transition_enabled));
        ((NumberPicker) screen.findViewById(R.id.transition_duration)).setValue(5);
        press(screen.findViewById(R.id.transition_from_status));
        pressMenu(screen, R.id.menu_save);

        long location = servers.api().currentLocation("transition@example.com");
        // transitionOf gives -1 while a bulb has no row for the scene, which keeps the wait going.
        waitInTime("the transition on both devices and the server", () -> transitionOf(first, scene) == 5 && transitionOf(second, scene) == 5
                && servers.api().object("transition@example.com", location, "scenes", scene.getAviId()).getAsJsonObject("transition").get("duration").getAsInt() == 5);
        Transition transition = ((Scene) location().findItem(scene.getAviId()).get()).getTransition();
        assertTrue(transition.isTransitionEnabled());
        assertEquals(Transition.TransitionType.FROM_STATUS, transition.getSelectedTransition());
        assertTrue(servers.api().object("transition@example.com", location, "scenes", scene.getAviId()).getAsJsonObject("transition").get("active").getAsBoolean());
    }

    /** The fade time (seconds) in the device's level row of the scene (rows of the level table start at 32), or -1. */
    private static int transitionOf(SimulatedDevice device, Scene scene) {
        // The level table row for a scene is keyed by scene id plus 32. For example, scene 3 is
        // row 35.
        int[] row = device.getTable(SimulatedDevice.SCENES).get((int) scene.getAviId() + 32);
        // The shift binds tighter than |, so row[1] is the high byte and row[2] the low byte. For
        // example, 0 and 5 give 5, and 1 and 44 give 300.
        return row == null ? -1 : row[1] << 8 | row[2];
    }

    /** Two claimed devices, dimmed to 180 and 60 on the dashboard, made a scene from the scenes list. */
    private Scene createSceneOfTwo(String email) {
        grantLocation();
        first = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "E0:00:00:00:00:01");
        second = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "E0:00:00:00:00:02");
        dashboard = signUp(email);
        List<Device> devices = claim(dashboard, first, second);
        connectMeshThrough(first);
        // The two bulbs are dimmed before the scene is made, so the scene records 180 for the
        // first and 60 for the second. The wait below checks these levels on the simulated bulbs.
        dragDimmer(dashboardRow(dashboard, devices.get(0).getAviId()), 180);
        dragDimmer(dashboardRow(dashboard, devices.get(1).getAviId()), 60);
        waitInTime("the devices dimmed", () -> first.getDimLevel() == 180 && second.getDimLevel() == 60);

        openDrawerItem(dashboard, R.drawable.icon_scenes);
        pressMenu(dashboard, R.id.menu_add);
        answerNameDialog("Evening");
        MembersActivity members = launch(MembersActivity_.class, waitForStartInTime(MembersActivity_.class));
        ListView list = members.findViewById(R.id.members_list);
        // Row positions are shifted by the first visible position because getChildAt counts only
        // laid-out rows.
        for (int i = 0; i < 2; i++) {
            press(list.getChildAt(i - list.getFirstVisiblePosition()));
        }
        pressMenu(members, R.id.menu_save);

        // The scene counts as made only once both simulated bulbs hold its id.
        waitInTime("the scene on both devices", () -> location().getScenes().size() == 1
                && first.getScenes().contains((int) location().getScenes().get(0).getAviId())
                && second.getScenes().contains((int) location().getScenes().get(0).getAviId()));
        Scene scene = location().getScenes().get(0);
        assertEquals("Evening", scene.getName());
        assertEquals(2, scene.getMembers().size());
        return scene;
    }

    /** Whether the device got "stop" (WRITE SCENES, action 0) for this scene. */
    private static boolean stopReached(SimulatedDevice device, Scene scene) {
        // Masking with 0xFF compares the bytes as values 0–255, and only the low byte of the scene
        // id is compared. For example, scene 300 matches byte 44. The length check guards the
        // reads of indices 5 and 6.
        return device.getReceivedMessages().stream().anyMatch(m -> m[0] == SimulatedDevice.WRITE
                && (m[1] & 0xFF) == SimulatedDevice.SCENES && m.length > 6 && (m[5] & 0xFF) == (scene.getAviId() & 0xFF) && m[6] == 0);
    }
}
