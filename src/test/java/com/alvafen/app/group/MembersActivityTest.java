/*
 * Makes a group of two claimed bulbs from the dashboard's groups list and checks how it behaves
 * afterwards. Dimming the group must reach both bulbs. Taking a member out must drop the group
 * from that bulb. Putting the member back must restore it. Removing the group must clear it from
 * both bulbs, the location and the server. createGroupOfTwo sets the three fields and must run
 * first in each test. membersIn and tapMemberAndSave are shared by the edit tests.
 */
package com.alvafen.app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.add.ClaimSupport;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity;
import com.alvafen.domain.Group;
import com.alvafen.domain.User;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** Groups: made of two claimed devices on the members screen, dimmed, edited and removed. */
public class MembersActivityTest extends ClaimSupport {
    /**
     * Set by createGroupOfTwo and read by the assertions on what each simulated bulb holds.
     */
    private SimulatedDevice first;
    private SimulatedDevice second;
    private DashboardActivity dashboard;

    @Test
    public void aNewGroupOfTwoIsOnTheDevicesAndTheServerAndDimsBoth() {
        Group group = createGroupOfTwo("group@example.com");
        long location = servers.api().currentLocation("group@example.com");
        waitInTime("the group on the server", () -> servers.api().object("group@example.com", location, "groups", group.getAviId()) != null);

        // Dragging the group row's dimmer to 100 must reach both members, which the wait checks on
        // each bulb.
        dragDimmer(dashboardRow(dashboard, group.getAviId()), 100);

        waitInTime("both members dimmed", () -> first.getDimLevel() == 100 && second.getDimLevel() == 100);
    }

    @Test
    public void aMemberTakenOutOfTheGroupLeavesItOnTheDevice() {
        Group group = createGroupOfTwo("member@example.com");
        OperableItemSettingsActivity settings = openSettingsOf(dashboard, group.getAviId());
        press(menuButton(settings.getWindow().getDecorView(), settings.getString(R.string.title_group)));
        MembersActivity members = launch(MembersActivity_.class, waitForStartInTime(MembersActivity_.class));
        ListView list = members.findViewById(R.id.members_list);
        // Row 1 is tapped to toggle it out of the group. Which bulb it is, is not assumed here.
        press(list.getChildAt(1 - list.getFirstVisiblePosition()));
        pressMenu(members, R.id.menu_save);

        int id = (int) group.getAviId();
        // The != on two booleans holds when exactly one bulb still has the group, whichever it is.
        waitInTime("one member left", () -> ((Group) location().findItem(group.getAviId()).get()).getDevices().size() == 1
                && first.getGroups().contains(id) != second.getGroups().contains(id));
        // The bulb still in the group must be the single device left in the app's group.
        SimulatedDevice kept = first.getGroups().contains(id) ? first : second;
        assertEquals(kept.getDeviceId(), ((Group) location().findItem(group.getAviId()).get()).getDevices().get(0).getAviId());
    }

    /** Taken out on the group's settings screen, back to the dashboard, put back on the screen opened again. */
    @Test
    public void aMemberTakenOutAndPutBackIsInTheGroupAgain() {
        Group group = createGroupOfTwo("back@example.com");
        long location = servers.api().currentLocation("back@example.com");
        int id = (int) group.getAviId();
        OperableItemSettingsActivity settings = openSettingsOf(dashboard, group.getAviId());
        tapMemberAndSave(settings, 1);
        // membersIn returns -1 unless the server agrees with the app, so == 1 needs both to show
        // one member.
        waitInTime("one member left", () -> membersIn(group, location, "back@example.com") == 1 && !second.getGroups().contains(id));
        pressBack(settings, dashboard);

        // Tapping the same row on the screen opened again toggles the member back in.
        tapMemberAndSave(openSettingsOf(dashboard, group.getAviId()), 1);

        // hasPendingChanges being false shows every queued change has been sent, not only that the
        // count matches.
        waitInTime("both members again, all changes sent", () -> membersIn(group, location, "back@example.com") == 2
                && second.getGroups().contains(id) && !User.getInstance().getChanges().hasPendingChanges());
    }

    @Test
    public void aRemovedGroupIsGoneFromTheDevicesTheLocationAndTheServer() {
        Group group = createGroupOfTwo("nogroup@example.com");
        long location = servers.api().currentLocation("nogroup@example.com");
        waitInTime("the group on the server", () -> servers.api().object("nogroup@example.com", location, "groups", group.getAviId()) != null);
        OperableItemSettingsActivity settings = openSettingsOf(dashboard, group.getAviId());
        pressMenu(settings, R.id.menu_remove);
        settle();
        // Every DialogFragment showing an AlertDialog gets its positive button pressed. settle
        // above gives the confirmation time to appear first.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() instanceof AlertDialog) {
                press(((AlertDialog) ((DialogFragment) fragment).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            }
        }

        // The group must be gone from the location and return null from the server before the
        // bulbs are checked.
        waitInTime("the group gone", () -> location().getGroups().isEmpty()
                && servers.api().object("nogroup@example.com", location, "groups", group.getAviId()) == null);
        assertFalse(first.getGroups().contains((int) group.getAviId()));
        assertFalse(second.getGroups().contains((int) group.getAviId()));
    }

    /** How many members the group has in the app, or -1 when the server has another count. */
    private static int membersIn(Group group, long location, String email) {
        int app = ((Group) location().findItem(group.getAviId()).get()).getDevices().size();
        // -1 can never equal a real count, so a wait on membersIn keeps going until the app and
        // the server agree. For example, 1 in the app against 2 on the server gives -1.
        return servers.api().object(email, location, "groups", group.getAviId()).getAsJsonArray("devices").size() == app ? app : -1;
    }

    /** Opens the group's members from its settings screen, taps the row at the position and saves. */
    private void tapMemberAndSave(OperableItemSettingsActivity settings, int position) {
        press(menuButton(settings.getWindow().getDecorView(), settings.getString(R.string.title_group)));
        MembersActivity members = launch(MembersActivity_.class, waitForStartInTime(MembersActivity_.class));
        ListView list = members.findViewById(R.id.members_list);
        // The tap toggles the row's membership, so the same position takes a member out on one
        // call and puts it back on the next.
        press(list.getChildAt(position - list.getFirstVisiblePosition()));
        pressMenu(members, R.id.menu_save);
    }

    /** Two claimed devices made a group from the dashboard's groups list (add, name, members, save). */
    private Group createGroupOfTwo(String email) {
        grantLocation();
        first = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "D0:00:00:00:00:01");
        second = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "D0:00:00:00:00:02");
        dashboard = signUp(email);
        claim(dashboard, first, second);
        // Group writes go out over the mesh, reached through the first bulb.
        connectMeshThrough(first);

        openDrawerItem(dashboard, R.drawable.icon_group);
        pressMenu(dashboard, R.id.menu_add);
        answerNameDialog("Hall");
        MembersActivity members = launch(MembersActivity_.class, waitForStartInTime(MembersActivity_.class));
        ListView list = members.findViewById(R.id.members_list);
        // Row positions are shifted by the first visible position because getChildAt counts only
        // laid-out rows.
        for (int i = 0; i < 2; i++) {
            press(list.getChildAt(i - list.getFirstVisiblePosition()));
        }
        pressMenu(members, R.id.menu_save);

        // The group counts as made only once both simulated bulbs hold its id, not just when the
        // location lists it.
        waitInTime("the group on both devices", () -> location().getGroups().size() == 1
                && first.getGroups().contains((int) location().getGroups().get(0).getAviId())
                && second.getGroups().contains((int) location().getGroups().get(0).getAviId()));
        Group group = location().getGroups().get(0);
        assertEquals("Hall", group.getName());
        assertEquals(2, group.getDevices().size());
        return group;
    }
}
