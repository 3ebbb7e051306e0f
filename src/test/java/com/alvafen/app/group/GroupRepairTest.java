/*
 * Builds a group of two claimed bulbs while the second bulb is out of reach, so the group gets a
 * local GROUP_ERROR notification. The test then repairs the group twice from the notifications
 * list. The first repair runs while the bulb is still away and must replace the error with a new
 * one that targets that bulb. The second runs with the bulb back and must put it in the group and
 * resolve the error locally and on the server. groupWithADeviceOutOfReach must run first because
 * it sets the three fields that repairFromTheNotification and the checks use.
 */
package com.alvafen.app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.add.ClaimSupport;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Group;
import com.alvafen.domain.TargetItem;

import org.junit.Test;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** A group one of whose devices missed joining it, repaired from its notification. */
public class GroupRepairTest extends ClaimSupport {

    /**
     * Set by groupWithADeviceOutOfReach; the second bulb is the one kept out of reach.
     */
    private SimulatedDevice first;
    private SimulatedDevice second;
    private DashboardActivity dashboard;

    /**
     * A repair while the device is still out of reach leaves the group's error open (a new one,
     * naming the device); once the device is back, the repair puts it in the group and resolves
     * the error.
     */
    @Test
    public void aDeviceThatMissedItsGroupJoinsItWhenTheGroupIsRepairedFromItsNotification() {
        Group group = groupWithADeviceOutOfReach("repair@example.com");
        // The id is kept so the wait below can tell a fresh error from the one raised when the
        // group was made.
        long firstError = groupError(group).getAviId();

        repairFromTheNotification();
        // The new error must have a different id from the first, exactly one target, and that
        // target must be the second bulb.
        waitInTime("a new error after the failed repair", () -> groupError(group) != null && groupError(group).getAviId() != firstError
                && groupError(group).getTargets().size() == 1 && groupError(group).getTargets().get(0).getTargetId() == second.getDeviceId());
        // Simulated devices hold group ids as ints, so the group's long id is cast before lookup.
        assertFalse(second.getGroups().contains((int) group.getAviId()));
        long error = groupError(group).getAviId();

        // Only once the bulb is reachable again can the second repair write the group to it.
        second.setInRange(true);
        repairFromTheNotification();

        waitInTime("the group on both devices", () -> first.getGroups().contains((int) group.getAviId())
                && second.getGroups().contains((int) group.getAviId()));
        // The location id is needed to address the error's notification object on the server.
        long location = servers.api().currentLocation("repair@example.com");
        // The error must be gone from the app's notifications center and marked "resolved" on the
        // server; either alone ends nothing.
        waitInTime("the error resolved, also on the server", () -> groupError(group) == null
                && "resolved".equals(servers.api().object("repair@example.com", location, "notifications", error).get("status").getAsString()));
        assertEquals(2, group.getDevices().size());
    }

    /** Two claimed devices made a group while the second one is out of reach: the group has an error. */
    private Group groupWithADeviceOutOfReach(String email) {
        // The second bulb is taken out of reach only after both bulbs are claimed and the mesh is
        // connected through the first. This way claiming succeeds and only the group write to the
        // second bulb fails.
        grantLocation();
        first = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "F0:00:00:00:00:01");
        second = MeshNetwork.get().addUnclaimedDevice(VENDOR, BULB, "F0:00:00:00:00:02");
        dashboard = signUp(email);
        claim(dashboard, first, second);
        connectMeshThrough(first);

        second.setInRange(false);
        openDrawerItem(dashboard, R.drawable.icon_group);
        pressMenu(dashboard, R.id.menu_add);
        answerNameDialog("Porch");
        MembersActivity members = launch(MembersActivity_.class, waitForStartInTime(MembersActivity_.class));
        ListView list = members.findViewById(R.id.members_list);
        // getChildAt counts only laid-out rows, so adapter positions 0 and 1 are shifted by the
        // first visible position. For example, position 1 with first visible 0 is child 1.
        for (int i = 0; i < 2; i++) {
            press(list.getChildAt(i - list.getFirstVisiblePosition()));
        }
        pressMenu(members, R.id.menu_save);
        // The wait also requires the dashboard to be resumed, so later drawer and menu actions act
        // on it.
        waitInTime("the group's error, back on the dashboard", () -> location().getGroups().size() == 1
                && groupError(location().getGroups().get(0)) != null && resumed(dashboard));
        Group group = location().getGroups().get(0);
        assertFalse(second.getGroups().contains((int) group.getAviId()));
        return group;
    }

    /** Taps the group repair row of the notifications list and confirms. */
    private void repairFromTheNotification() {
        openDrawerItem(dashboard, R.drawable.icon_notifications);
        waitInTime("the repair row", () -> repairRow(dashboard) != null);
        press(repairRow(dashboard));
        // answerPrompt throws when no prompt is showing, so the dialog raised by the tap must be
        // up before it runs.
        settle();
        answerPrompt(dashboard);
    }

    /**
     * Looks the error up by the GROUP_ERROR code and a group-type target with the group's id. The
     * callers treat null as "no open error".
     */
    private AviOnLocalNotification groupError(Group group) {
        return AviOnNotificationsCenter_.getInstance_(app()).getLocalNotificationByCodeAndTarget(
                AviOnLocalNotificationCode.GROUP_ERROR.getCodeValue(), new TargetItem(group.getAviId(), AviOnLocalNotificationTargetItemType.GROUP));
    }

    /** The notifications list's group repair row, or null. */
    private static View repairRow(DashboardActivity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.list);
        String text = dashboard.getString(R.string.notifications_group_repair_text);
        // The list may be null before the notifications screen is laid out. Only rows currently
        // laid out are scanned, and the first whose header matches the repair text is returned.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header);
            if (header != null && text.contentEquals(header.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Confirms the prompt on the screen. */
    private static void answerPrompt(DashboardActivity dashboard) {
        // Only a PromptDialog whose dialog is showing counts. Its positive button is pressed, and
        // the search stops at the first such dialog.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PromptDialog && ((PromptDialog) fragment).getDialog() != null
                    && ((PromptDialog) fragment).getDialog().isShowing()) {
                press(((AlertDialog) ((PromptDialog) fragment).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
                return;
            }
        }
        throw new AssertionError("no prompt");
    }
}
