package com.alvafen.app.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.CompoundButton;

import com.alvafen.app.AccountTestBase;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

/** Remote logging: the user turns it on in the settings, the log file goes to the radar server. */
public class FileLoggerExecutorTest extends AccountTestBase {

    @Test
    public void logWrittenWhileLoggingIsOnIsUploadedToTheRadarServer() {
        // Robolectric's phone has no Android id; a real one always has.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        DashboardActivity dashboard = signUp("log@example.com");
        openDrawerItem(dashboard, R.drawable.icon_settings);
        settle();
        CompoundButton debugger = dashboard.findViewById(R.id.debugger_cell).findViewById(R.id.cell_toggle);
        debugger.setPressed(true);
        debugger.setChecked(true);

        AviOnLogger.i("Lamp", "bulb 7 answered the ping");

        // The sync timer uploads every 15 s.
        waitLong("the log upload", () -> !servers.radar().logsOf("phone-1").isEmpty());
        List<JsonObject> logs = servers.radar().logsOf("phone-1");
        assertEquals(1, logs.size());
        String log = logs.get(0).get("log").getAsString();
        assertTrue(log, log.contains("I/Lamp: bulb 7 answered the ping"));
    }
}
