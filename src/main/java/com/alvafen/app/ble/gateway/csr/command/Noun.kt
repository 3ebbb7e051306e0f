package com.alvafen.app.ble.gateway.csr.command

/**
 * An enum containing the nouns.
 *
 */
enum class Noun(value: Int) {
    /**
     * Dimming
     */
    DIMMING(0x0A),

    /**
     * Fade time
     */
    FADE_TIME(0x19),

    /**
     * Countdown
     */
    COUNTDOWN(0x09),

    /**
     * Date
     */
    DATE(0x15),

    /**
     * Time
     */
    TIME(0x16),

    /**
     * Schedule
     */
    SCHEDULE(0x07),

    /**
     * Lamp group
     */
    GROUPS(0x03),

    /**
     * Sunrise-Sunset time
     */
    SUNRISE_SUNSET(0x06),

    /**
     * Association
     */
    ASSOCIATION(0x1B),

    /**
     * Wake status
     */
    WAKE_STATUS(0x1C),

    /**
     * Color
     */
    COLOR(0x1D),

    /**
     * Configuration
     */
    CONFIG(0x1E),

    /**
     * Wi-Fi networks
     */
    WIFI_NETWORKS(0x1F),

    /**
     * Dimming Table
     */
    DIMMING_TABLE(0x11),

    /**
     * Associated Wi-Fi Network
     */
    ASSOCIATED_WIFI_NETWORK(0x20),

    /**
     * Associated Wi-Fi Network Status
     */
    ASSOCIATED_WIFI_NETWORK_STATUS(0x21),

    /**
     * Scenes
     */
    SCENES(0x22),

    /**
     * Schedulev2
     */
    SCHEDULE_2(0x23),

    /**
     * RAB IP
     */
    RAB_IP(0x24),

    /**
     * RAB Environment
     */
    RAB_ENV(0x25),

    /**
     * RAB Configuration
     */
    RAB_CONFIG(0x26),

    /**
     * Thermometer
     */
    THERMOMETER(0x27),

    /**
     * Firmware Version
     */
    FIRMWARE_VERSION(0x28),

    /**
     * Lux value
     */
    LUX_VALUE(0x29),

    /**
     * Test mode
     */
    TEST_MODE(0x2A),

    /**
     * Hardcoded string
     */
    HARCODED_STRING(0x2B),

    /**
     * RAB marks
     */
    RAB_MARKS(0x2C),

    /**
     * Motion sensor
     */
    MOTION_SENSOR(0x2D),

    /**
     * ALS dimming
     */
    ALS_DIMMING(0x2E),

    /**
     * Association 2
     */
    ASSOCIATION_2(0x30),

    /**
     * None
     */
    NONE(0xFF);

    /**
     * Get the byte code value of the noun
     *
     * @return The byte code value
     */
    val code: Byte = value.toByte()

    /**
     * code is stored as a Byte, so NONE's 0xFF becomes -1. Every other noun is below 0x80 and
     * keeps its value.
     */
    companion object {
        /**
         * Get the noun by the byte code value
         *
         * @param code The byte code value to search for
         * @return The noun if found, [NONE] otherwise
         */
        fun fromCode(code: Int): Noun {
            // The lookup compares with the signed value. fromCode(-1) finds NONE directly, while
            // fromCode(0xFF) finds no match and reaches NONE through the fallback. An unsigned
            // 0x80 to 0xFE, or any unlisted code, also gives NONE.
            return values().firstOrNull { code == it.code.toInt() } ?: NONE
        }

        /**
         * Same as [fromCode] for a byte as read from a message.
         */
        fun fromCode(code: Byte): Noun {
            return fromCode(code.toInt())
        }
    }
}
