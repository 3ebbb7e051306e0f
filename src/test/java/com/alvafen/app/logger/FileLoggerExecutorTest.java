package com.alvafen.app.logger;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alvafen.AppTestBase;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

/** Remote logging: the user turns it on in the settings, the log file goes to the radar server. */
public class FileLoggerExecutorTest extends AppTestBase {

    @Test
    public void logWrittenWhileLoggingIsOnIsUploadedToTheRadarServer() {
        DashboardActivity dashboard = signUp("log@example.com");
        openDrawerItem(dashboard, R.drawable.icon_settings);
        settle();
        CompoundButton debugger = dashboard.findViewById(R.id.debugger_cell).findViewById(R.id.cell_toggle);
        debugger.setPressed(true);
        debugger.setChecked(true);

        AviOnLogger.i("Lamp", "bulb 7 answered the ping");

        String androidId = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The sync timer uploads every 15 s.
        for (int i = 0; i < 3 && servers.radar().logsOf(androidId).isEmpty(); i++) {
            try {
                waitFor("log upload", () -> !servers.radar().logsOf(androidId).isEmpty());
            } catch (AssertionError e) {
                // keep waiting
            }
        }
        List<JsonObject> logs = servers.radar().logsOf(androidId);
        assertTrue(logs.size() == 1);
        String log = logs.get(0).get("log").getAsString();
        assertTrue(log, log.contains("I/Lamp: bulb 7 answered the ping"));
    }

    static void openDrawerItem(DashboardActivity dashboard, int icon) {
        ListView drawer = dashboard.findViewById(R.id.list_menu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == icon) {
                drawer.performItemClick(null, i, icon);
                return;
            }
        }
        throw new AssertionError("no drawer item " + icon);
    }
}
