package com.genymotion.api;

/**
 * Stand-in for the Genymotion Java API (com.genymotion.api), which no registry serves. The app
 * asks it only whether it runs on a Genymotion emulator, to choose the emulator gateway. Here the
 * app runs on Robolectric's Bluetooth shadows with the mesh stand-in, never on Genymotion.
 */
public final class GenymotionManager {

    private GenymotionManager() {
    }

    /**
     * @return whether the app runs on a Genymotion emulator: a Genymotion device reports
     * "Genymotion" as its manufacturer
     */
    public static boolean isGenymotionDevice() {
        return "Genymotion".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }
}
