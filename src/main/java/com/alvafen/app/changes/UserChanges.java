package com.alvafen.app.changes;

import com.alvafen.domain.Location;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.Iterator;
import java.util.List;

/**
 * The user's changes not yet accepted by the server, saved with the user. ChangesService sends
 * them before pulling anything else. A change refused more than {@link #MAX_RETRIES} times is
 * dropped, so one bad change cannot hold the sync forever.
 */
public class UserChanges {

    public static final int MAX_RETRIES = 10;

    @Expose
    private List<PendingChange> pendingChanges = Lists.newArrayList();

    public UserChanges() {
    }

    private List<PendingChange> pending() {
        // Gson leaves the field null when the stored user has none.
        if (pendingChanges == null) {
            pendingChanges = Lists.newArrayList();
        }
        return pendingChanges;
    }

    public synchronized boolean hasPendingChanges() {
        return !pending().isEmpty();
    }

    public synchronized Iterable<PendingChange> getPendingChanges() {
        return Lists.newArrayList(pending());
    }

    public synchronized void addPendingChanges(List<PushChanges.Change> changes) {
        if (changes != null && !changes.isEmpty()) {
            pending().add(new PendingChange(changes));
        }
    }

    /**
     * The pending changes were pushed: forget them.
     */
    public synchronized void changesCompleted() {
        pending().clear();
    }

    /**
     * A push of the pending changes failed: count it, and drop those that failed too often.
     */
    public synchronized void changeFailed() {
        Iterator<PendingChange> it = pending().iterator();
        while (it.hasNext()) {
            PendingChange change = it.next();
            change.retryCount++;
            if (change.retryCount > MAX_RETRIES) {
                it.remove();
            }
        }
    }

    /**
     * Points every pending change at the given location (after the model was rebuilt, e.g. on a
     * database update, the ids of the location may have changed).
     */
    public synchronized void moveToLocation(Location location) {
        if (location == null) return;
        for (PendingChange pendingChange : pending()) {
            for (PushChanges.Change change : pendingChange.getChanges()) {
                change.setLocationAviId(location.getAviId());
            }
        }
    }
}
