/*
 * The tests drive the dashboard's settings section after login. They check that the remote logging
 * toggle is saved both in the in-memory user and in storage and shows again after a restart. They
 * check that the about cell shows the user and app version and that its button opens the support
 * page, and that the TTL cell shows only for installers, rejects 200, and sends 64 to the location
 * on the server. `enterTtl` opens the cell's dialog, types into the first EditText found
 * depth-first and confirms. `shownDialog` returns the first PromptDialog that has a dialog.
 */
package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alvafen.R;
import com.alvafen.app.AccountTestBase;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.device.details.CustomCellView;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The app settings section of the dashboard. */
public class SettingsFragmentTest extends AccountTestBase {

    @Test
    public void remoteLoggingToggleIsSavedForTheUserAndReadBackWhenTheScreenStartsAgain() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        accountOnOtherPhone("sue@example.com");
        DashboardActivity dashboard = logIn("sue@example.com");
        openDrawerItem(dashboard, R.drawable.icon_settings);
        CustomCellView cell = dashboard.findViewById(R.id.debugger_cell);
        assertEquals(View.VISIBLE, cell.getVisibility());
        // The starting state is read rather than assumed, so the test only checks that one tap
        // inverts it.
        boolean before = cell.getToggleSwitch().isChecked();

        tap(cell.getToggleSwitch());

        // The change must hold both in the live user object and in the copy a fresh UserManager
        // restores.
        assertEquals(!before, User.getInstance().getCredentials().isLoggingActive());
        assertEquals(!before, new UserManager().restore().getCredentials().isLoggingActive());
        // A new start of the app reads the user back from storage.
        User.setCurrentUser(null);
        // With no current user set, this launch has to read the user back from storage.
        DashboardActivity again = launch(DashboardActivity_.class, new Intent(app(), DashboardActivity_.class));
        openDrawerItem(again, R.drawable.icon_settings);
        assertEquals(!before, ((CustomCellView) again.findViewById(R.id.debugger_cell)).getToggleSwitch().isChecked());
    }

    @Test
    public void aboutCellShowsTheUserAndVersionAndItsButtonOpensSupportWhileTtlIsForInstallersOnly() {
        accountOnOtherPhone("al@example.com");
        DashboardActivity dashboard = logIn("al@example.com");
        openDrawerItem(dashboard, R.drawable.icon_settings);

        // For this user, who was given no installer capability, the TTL cell stays hidden.
        assertEquals(View.GONE, dashboard.findViewById(R.id.ttl_value_cell).getVisibility());
        press(dashboard.findViewById(R.id.about_cell));
        settle();
        AlertDialog dialog = (AlertDialog) shownDialog(dashboard).getDialog();
        // The dialog texts are joined and passed as the assertion message, so a failure shows what
        // was on screen.
        String message = String.join("\n", textsIn(dialog.getWindow().getDecorView()));
        assertTrue(message, message.contains("al@example.com"));
        assertTrue(message, message.contains(app().getVersionName()));

        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        Intent support = nextStartedActivity();
        assertNotNull(support);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The positive button must start a plain VIEW intent on the support URL.
        assertEquals("http://support.example/hc/en-us", support.getDataString());
    }

    /** The TTL cell, shown to installers: a value in 1..127 goes to the location on the server, 200 is not taken. */
    @Test
    public void installerSetsTheLocationsMeshTtl() {
        accountOnOtherPhone("ian@example.com");
        // The capability is granted on the server before login, so the app sees it when the
        // settings screen is built.
        servers.api().grantCapability("ian@example.com", "INSTALLER");
        DashboardActivity dashboard = logIn("ian@example.com");
        openDrawerItem(dashboard, R.drawable.icon_settings);
        CustomCellView ttl = dashboard.findViewById(R.id.ttl_value_cell);
        assertEquals(View.VISIBLE, ttl.getVisibility());
        String before = ttl.getValue();

        enterTtl(dashboard, ttl, "200");
        // The rejected value leaves the cell showing what it showed before.
        assertEquals(before, ttl.getValue());
        enterTtl(dashboard, ttl, "64");
        assertEquals("64", ttl.getValue());
        // Polls the server's location object; "ttl_value" may still be absent, hence the null
        // check before it is read as an int.
        waitFor("the TTL on the server", () -> {
            JsonObject location = servers.api().location("ian@example.com", servers.api().currentLocation("ian@example.com"));
            JsonElement value = location.getAsJsonObject("location").get("ttl_value");
            return value != null && value.getAsInt() == 64;
        });
    }

    private void enterTtl(DashboardActivity dashboard, CustomCellView cell, String value) {
        press(cell);
        settle();
        AlertDialog dialog = (AlertDialog) shownDialog(dashboard).getDialog();
        ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(value);
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
    }

    private static View findEditText(View view) {
        // Depth-first in child order: the first EditText met is returned, and null comes back when
        // the tree has none.
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap: the switch is pressed while it is clicked (a change made in code is not a tap). */
    private void tap(CompoundButton toggle) {
        // The pressed flag is set only around the click and cleared afterward, so later code sees
        // no lingering press.
        toggle.setPressed(true);
        press(toggle);
        toggle.setPressed(false);
        settle();
    }

    private DialogFragment shownDialog(DashboardActivity dashboard) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            // Unlike `answerPrompt` in the notifications test, this accepts any PromptDialog with
            // a dialog, whether it is showing or not.
            if (fragment instanceof PromptDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
