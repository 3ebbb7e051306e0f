package com.alvafen.app.changes;

import java.util.Map;

/**
 * A model object whose edits are sent to the server as a diff: {@link #getChanges} lists, under
 * the server's field names, what differs from the given original (the state last synced).
 */
public interface ChangesObservable {

    Map<String, Object> getChanges(ChangesObservable original);
}
