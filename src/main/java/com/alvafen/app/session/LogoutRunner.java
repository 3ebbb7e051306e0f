package com.alvafen.app.session;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.utilities.misc.ThreadUtils;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Logs the user out: stops the mesh and sync services, drops the session's data on this phone
 * and opens the login screen.
 */
@EBean
public class LogoutRunner {

    private static final String TAG = LogoutRunner.class.getSimpleName();

    @App
    protected AviOnApplication application;

    @Bean
    protected AviOnSession session;

    /**
     * Starts the logout: the data is dropped in the background (the database is not touched on
     * the main thread), then the login screen opens.
     */
    public void logout() {
        AviOnLogger.i(TAG, "logout()");
        application.setLoggingOut(true);
        runLogout();
    }

    @Background
    protected void runLogout() {
        try {
            BluetoothLeService bleService = application.getBLEService();
            stopServices();
            session.logoutLocal(false);
            // The mesh library's "disconnected" message, handled on the main thread, reads the BLE
            // service: it is cleared once the bridge is down (after 5 s at most).
            for (int i = 0; i < 50 && bleService != null && (bleService.getConnectionState().isConnected()
                    || bleService.getConnectionState() == BLEBridge.ConnectionState.DISCONNECTING); i++) {
                ThreadUtils.sleepInMillis(100);
            }
            // Cleared once the user is gone, so the setters start nothing again.
            application.setBLEService(null);
            application.setChangesService(null);
        } catch (Exception e) {
            AviOnLogger.e(TAG, "logout failed: " + e.getMessage());
        } finally {
            application.setLoggingOut(false);
        }
        application.openLogin();
    }

    /**
     * Local logout after the stored data could not be decrypted: the data is dropped and the next
     * screen that needs a user sends to the login screen.
     */
    public void logoutLocalAfterCrash() {
        AviOnLogger.e(TAG, "logoutLocalAfterCrash()");
        session.logoutLocal(true);
    }

    private void stopServices() {
        if (application.getChangesService() != null) {
            application.getChangesService().stopSync();
        }
        try {
            BluetoothLeService_.intent(application).stop();
            ChangesService_.intent(application).stop();
        } catch (Exception e) {
            AviOnLogger.e(TAG, "stopping the services failed: " + e.getMessage());
        }
    }
}
