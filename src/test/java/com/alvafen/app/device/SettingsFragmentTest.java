package com.alvafen.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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

import org.junit.Test;

/** The app settings section of the dashboard. */
public class SettingsFragmentTest extends AccountTestBase {

    @Test
    public void remoteLoggingToggleIsSavedForTheUserAndReadBackWhenTheScreenStartsAgain() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        accountOnOtherPhone("sue@example.com");
        DashboardActivity dashboard = logIn("sue@example.com");
        openSection(dashboard, R.drawable.icon_settings);
        CustomCellView cell = dashboard.findViewById(R.id.debugger_cell);
        assertEquals(View.VISIBLE, cell.getVisibility());
        boolean before = cell.getToggleSwitch().isChecked();

        tap(cell.getToggleSwitch());

        assertEquals(!before, User.getInstance().getCredentials().isLoggingActive());
        assertEquals(!before, new UserManager().restore().getCredentials().isLoggingActive());
        // A new start of the app reads the user back from storage.
        User.setCurrentUser(null);
        DashboardActivity again = launch(DashboardActivity_.class, new Intent(app(), DashboardActivity_.class));
        openSection(again, R.drawable.icon_settings);
        assertEquals(!before, ((CustomCellView) again.findViewById(R.id.debugger_cell)).getToggleSwitch().isChecked());
    }

    @Test
    public void aboutCellShowsTheUserAndVersionAndItsButtonOpensSupport() {
        accountOnOtherPhone("al@example.com");
        DashboardActivity dashboard = logIn("al@example.com");
        openSection(dashboard, R.drawable.icon_settings);

        dashboard.findViewById(R.id.about_cell).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) shownDialog(dashboard).getDialog();
        String message = String.join("\n", textsIn(dialog.getWindow().getDecorView()));
        assertTrue(message, message.contains("al@example.com"));
        assertTrue(message, message.contains(app().getVersionName()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent support = nextStartedActivity();
        assertNotNull(support);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("http://support.example/hc/en-us", support.getDataString());
    }

    /** A tap: the switch is pressed while it is clicked (a change made in code is not a tap). */
    private void tap(CompoundButton toggle) {
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        settle();
    }

    private DialogFragment shownDialog(DashboardActivity dashboard) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PromptDialog && ((DialogFragment) fragment).getDialog() != null) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("no dialog shown");
    }
}
