package com.alvafen.app.ble.gateway.csr.command

/**
 * An enum containing the verbs.
 *
 */
enum class Verb(value: Int) {
    /**
     * Write
     */
    WRITE(0),

    /**
     * Read
     */
    READ(1),

    /**
     * Insert
     */
    INSERT(2),

    /**
     * Truncate
     */
    TRUNCATE(3),

    /**
     * Count
     */
    COUNT(4),

    /**
     * Delete
     */
    DELETE(5),

    /**
     * Poll / ping
     */
    PING(6),

    /**
     * Sync
     */
    SYNC(7),

    /**
     * Update
     */
    OTA(8),

    /**
     * Push
     */
    PUSH(11),

    /**
     * Scan Wi-Fi
     */
    SCAN_WIFI(12),

    /**
     * Cancel DataStream
     */
    CANCEL_DATASTREAM(13),

    /**
     * Update
     */
    UPDATE(16),

    /**
     * Trim
     */
    TRIM(17),

    /**
     * Disconnect OTA
     */
    DISCONNECT_OTA(18),

    /**
     * Unregister
     */
    UNREGISTER(20),

    /**
     * Mark
     */
    MARK(21),

    /**
     * Reboot
     */
    REBOOT(22),

    /**
     * Restart
     */
    RESTART(23),

    /**
     * Open SSH
     */
    OPEN_SSH(32),

    /**
     * None
     */
    NONE(0xFF);

    /**
     * Get the byte code value of the verb
     *
     * @return The byte code value
     */
    val code: Byte = value.toByte()

    /**
     * Listed verb codes are 0 to 32 plus NONE. Gaps such as 9, 10, 14 or 19 have no entry.
     */
    companion object {
        /**
         * Get the verb by the byte code value
         *
         * @param code The byte code value to search for
         * @return The verb if found, [Verb.NONE] otherwise
         */
        fun fromCode(code: Int): Verb {
            // NONE's 0xFF is stored as -1, so both -1 and 255 resolve to NONE, one by match and
            // one by fallback. Any code in a gap also returns NONE.
            return values().firstOrNull { code == it.code.toInt() } ?: NONE
        }

        /**
         * Same as [fromCode] for a byte as read from a message.
         */
        fun fromCode(code: Byte): Verb {
            return fromCode(code.toInt())
        }
    }
}
