package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.domain.User;
import com.alvafen.app.login.LoginRegisterActivity_;

import org.junit.Test;

/** The program's start: the launcher entry of the manifest. */
public class StartTest extends AppTestBase {

    @Test
    public void signedOutUserIsSentFromTheLauncherToLogin() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launcher);
        Class<?> launcherClass;
        try {
            launcherClass = Class.forName(launcher.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        launch(launcherClass.asSubclass(android.app.Activity.class), launcher);

        assertNotNull(waitForStart(LoginRegisterActivity_.class));
    }

    @Test
    public void newAccountIsVerifiedAndLandsOnTheDashboardWithServicesRunning() {
        DashboardActivity dashboard = signUp("ann@example.com");

        assertTrue(User.isAuthenticated());
        assertFalse(User.getInstance().needEmailVerification());
        waitFor("services", () -> app().getBLEService() != null && app().getChangesService() != null);
        assertFalse(dashboard.isFinishing());
    }
}
