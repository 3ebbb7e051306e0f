package com.alvafen.app.ble.gateway.csr.command

/**
 * Represents the operation with the fan.
 * 
 */
enum class FanMode(val mode: Byte) {
    /**
     * Turns fan down.
     */
    DOWN(2),

    /**
     * Turns fan up.
     */
    UP(1);

    companion object {
        /**
         * The configuration key used for fan mode command.
         */
        val configKey = 1 // 0x01

        /**
         * Gets [FanMode] from byte value.
         *
         * @param mode The fan mode as byte.
         * @return The [FanMode], if found, null otherwise.
         */
        fun fromMode(mode: Byte): FanMode? {
            // Returns null for any byte other than 1 or 2, including 0.
            return values().firstOrNull { it.mode == mode }
        }
    }
}
