package com.alvafen.app.changes;

import java.lang.reflect.Field;

/**
 * What FreshProcess (after each test) does not drop: the sync is stopped for good (a start the
 * test's background work still asks for schedules no new timer), and the changes listener, which
 * keeps its instance in a static of its own, is forgotten.
 */
public final class AppStatics {

    private AppStatics() {
    }

    /** Stops the sync of the test's application for good and forgets the changes listener. */
    public static void reset(com.alvafen.app.AviOnApplication app) {
        if (app != null && app.getChangesService() != null) {
            app.getChangesService().forceStop();
        }
        try {
            Field instance = ChangesListener.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
