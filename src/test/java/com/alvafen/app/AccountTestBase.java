package com.alvafen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity;
import com.alvafen.app.login.LoginRegisterActivity_;


import java.util.ArrayList;
import java.util.List;


import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of the signed-in screens: each test starts as a new process would (see FreshProcess);
 * accounts can be made on the server as a user does on another phone and logged in through the
 * login screen; helpers read the screen and use the dashboard's drawer.
 */
public abstract class AccountTestBase extends AppTestBase {

    /** An account made and verified on another phone, which then adds what the test gives it. */
    protected OtherPhone accountOnOtherPhone(String email) {
        return OtherPhone.register(servers, email, PASSWORD);
    }

    /** Logs in through the login screen and returns the dashboard it opens. */
    protected DashboardActivity logIn(String email) {
        LoginRegisterActivity login = launch(LoginRegisterActivity_.class, new Intent(app(), LoginRegisterActivity_.class));
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        return launch(DashboardActivity_.class, waitForStart(DashboardActivity_.class));
    }

    /** Clicks the drawer row whose icon (the row's id) is given. */
    protected void openSection(DashboardActivity dashboard, int icon) {
        ListView drawer = dashboard.findViewById(R.id.list_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == icon) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, icon);
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + icon);
    }

    protected Fragment shownSection(DashboardActivity dashboard) {
        dashboard.getSupportFragmentManager().executePendingTransactions();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.devices_fragment);
    }

    /** The texts of the visible views of the screen, laid out on a phone-sized window. */
    protected static List<String> textsOn(Activity activity) {
        return textsIn(activity.getWindow().getDecorView());
    }

    protected static List<String> textsIn(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Whether the app asked to start an activity of this class since the last look. */
    protected boolean startedSince(Class<?> type) {
        return startedIntent(type) != null;
    }

    protected Intent startedIntent(Class<?> type) {
        Intent found = null;
        Intent next;
        while ((next = nextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }
}
