/*
 * Tests that an exception thrown on a background thread opens the crash screen, which shows the
 * thread name and the exception. It also checks that the process is marked killed and that the
 * stored crash count goes up by one.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.alvafen.AppTestBase;
import com.alvafen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The crash screen: what an uncaught exception leads to. */
public class CrashActivityTest extends AppTestBase {

    @Test
    public void uncaughtExceptionOpensTheCrashScreenWithItsStackTrace() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("lamp table broken");
        }, "worker");
        worker.start();
        // Joining the thread makes sure it has thrown, and its uncaught-exception handling has
        // run, before the crash screen is awaited.
        worker.join();

        Intent crash = waitForStart(CrashActivity_.class);
        CrashActivity screen = launch(CrashActivity_.class, crash);

        String shown = ((TextView) screen.findViewById(R.id.error)).getText().toString();
        assertTrue(shown, shown.contains("Thread: worker"));
        assertTrue(shown, shown.contains("IllegalStateException: lamp table broken"));
        // Robolectric only records the kill, so the test keeps running and can check it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The crash counts against the rating prompt.
        assertEquals(1, app().getAppDataCollector().getAppData().getCrashCounter());
    }
}
