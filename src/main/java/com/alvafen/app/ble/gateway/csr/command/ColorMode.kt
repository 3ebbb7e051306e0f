package com.alvafen.app.ble.gateway.csr.command

/**
 * Color modes.
 *
 */
enum class ColorMode(val mode: Byte) {
    /**
     * White only.
     */
    WHITE(1),

    /**
     * RGB mode.
     */
    RGB(0),

    /**
     * HSL mode.
     */
    HSL(2),

    /**
     * RGBW mode.
     */
    RGBW(3),

    /**
     * HSLCCT mode (color & CCT).
     */
    HSLCCT(4);

    companion object {
        /**
         * Returns null, not a default, when no mode has this byte. The byte values are not in
         * declaration order: WHITE is 1 and RGB is 0.
         */
        fun fromMode(mode: Byte): ColorMode? {
            return values().firstOrNull { it.mode == mode }
        }
    }
}
