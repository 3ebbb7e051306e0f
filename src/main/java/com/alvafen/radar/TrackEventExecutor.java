package com.alvafen.radar;

import android.provider.Settings;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.rest.RadarAPI;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.RestTemplate;

/**
 * Tracks radar events (connections, scans, schedule repairs) and uploads them to the radar
 * server. Events wait in the RadarManager until an upload succeeds; ChangesService asks for an
 * upload on every sync tick. Needs no user approval, unlike the log upload.
 */
@EBean(scope = EBean.Scope.Singleton)
public class TrackEventExecutor extends RemoteExecutor {

    private static final String TAG = "TrackEventExecutor";

    @Bean
    protected RadarManager radarManager;

    @RestService
    protected RadarAPI radarRestClient;

    @Override
    protected RestTemplate getRestTemplate() {
        return radarRestClient.getRestTemplate();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public void trackEvent(RadarEvent event) {
        AviOnLogger.d(TAG, "track " + (event != null ? event.getType() : null));
        radarManager.add(event);
    }

    /**
     * Tracks the end of a connection wait and starts a fresh ConnectionInfo for the next one.
     */
    public void trackEventAndResetBridgeInfo(ConnectionRadarEvent event) {
        trackEvent(event);
        radarManager.resetConnectionInfo();
    }

    public ConnectionInfo getConnectionInfo() {
        return radarManager.getConnectionInfo();
    }

    @Background(serial = "radar-event")
    public void uploadData() {
        if (isLocked() || !radarManager.hasPendingEvents()) return;
        lock();
        try {
            List<RadarEvent> events = radarManager.getPendingEvents();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            radarRestClient.sendEvents(androidId, events);
            // Only what was sent is dropped, so events tracked during the upload go next time.
            radarManager.removeUploaded(events);
            AviOnLogger.d(TAG, "uploaded " + events.size() + " radar events");
        } catch (Exception e) {
            AviOnLogger.e(TAG, "radar upload failed: " + e);
        } finally {
            unlockIfNeeded();
        }
    }
}
