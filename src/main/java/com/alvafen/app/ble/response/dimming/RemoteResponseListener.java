package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ColorRemoteNotificationEvent;
import com.alvafen.app.ble.response.event.DimmingRemoteNotificationEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

import org.androidannotations.annotations.EBean;

/**
 * While started (during server sync), takes the dim levels and colours the server reports for
 * items into the model and tells the screens, as {@link BLEPushMessageResponseListener} does for
 * what devices push over the mesh.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RemoteResponseListener {
    private final EventManager eventManager = new EventManager();
    private boolean started = false;

    public synchronized void start() {
        if (!started) {
            started = true;
            eventManager.register(this);
        }
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            eventManager.unregister(this);
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void onEvent(DimmingRemoteNotificationEvent event) {
        final OperableItem item = event.getOperableItem();
        if (item != null) {
            item.dim(event.getDimming());
            eventManager.post(new ReadDimmingEvent(item));
        }
    }

    public void onEvent(ColorRemoteNotificationEvent event) {
        final OperableItem item = event.getOperableItem();
        if (item != null && event.getColor() != null) {
            item.colorUpdate(event.getColor());
            eventManager.post(new ColorChangedEvent(item));
        }
    }
}
