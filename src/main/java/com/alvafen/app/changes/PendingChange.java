package com.alvafen.app.changes;

import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Changes whose push failed (no network, server error), kept with the user until a later push
 * succeeds. retryCount counts the failed pushes of them.
 */
public class PendingChange {

    @Expose
    public int retryCount = 0;

    @Expose
    private List<PushChanges.Change> changes = Lists.newArrayList();

    public PendingChange() {
    }

    public PendingChange(List<PushChanges.Change> changes) {
        if (changes != null) {
            this.changes = Lists.newArrayList(changes);
        }
    }

    public List<PushChanges.Change> getChanges() {
        return changes;
    }
}
