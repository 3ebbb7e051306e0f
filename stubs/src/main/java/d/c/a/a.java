package d.c.a;

import android.app.Application;

/**
 * Stand-in for the shrunk name {@code d.c.a.a} that AviOnApplication.initHelpers calls first as
 * {@code a.a(application)}: the static start-up of a library that could not be identified (no
 * other code in the tree uses it, and no served artifact matches). It does nothing but remember
 * that start-up ran.
 */
public final class a {

    private static boolean initialized = false;

    private a() {
    }

    public static void a(Application application) {
        initialized = application != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
