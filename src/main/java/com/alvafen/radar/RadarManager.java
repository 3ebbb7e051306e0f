package com.alvafen.radar;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * Keeps the radar events tracked but not yet uploaded, and the info of the connection in
 * progress. One per app (held by the session). At most {@link #MAX_PENDING_EVENTS} events are
 * kept; the oldest are dropped first.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RadarManager {

    public static final int MAX_PENDING_EVENTS = 500;

    private final LinkedList<RadarEvent> pendingEvents = Lists.newLinkedList();

    private ConnectionInfo connectionInfo = new ConnectionInfo();

    public synchronized void add(RadarEvent event) {
        if (event == null) return;
        pendingEvents.add(event);
        while (pendingEvents.size() > MAX_PENDING_EVENTS) {
            pendingEvents.removeFirst();
        }
    }

    public synchronized boolean hasPendingEvents() {
        return !pendingEvents.isEmpty();
    }

    /**
     * A copy of the events waiting for upload, oldest first.
     */
    public synchronized List<RadarEvent> getPendingEvents() {
        return Lists.newArrayList(pendingEvents);
    }

    /**
     * Drops the given events once they were uploaded; events tracked meanwhile stay.
     */
    public synchronized void removeUploaded(List<RadarEvent> uploaded) {
        pendingEvents.removeAll(uploaded);
    }

    public synchronized ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public synchronized void resetConnectionInfo() {
        connectionInfo = new ConnectionInfo();
    }
}
