package com.alvafen.app.ota;

/**
 * States of an over-the-air update and of the reading of the device's configuration blocks.
 */
public final class State {

    public enum OtaState {
        STATE_OTA_INIT_READ_BT_ADDRESS,
        STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_SET_MODE,
        STATE_OTA_INIT_READ_IDENTITY_ROOT,
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT,
        STATE_OTA_SET_CURRENT_APP,
        STATE_OTA_SET_TRANSFER_CTRL,
        STATE_OTA_SET_TRANSFER_COMPLETE,
        STATE_OTA_PAUSE_DATA_TRANSFER,
        STATE_OTA_ABORT_DATA_TRANSFER,
        STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_WRITE_RESPONSE,
        STATE_OTA_READ_CS_BLOCK,
        STATE_OTA_RECONNECT_GATT
    }

    /**
     * The configuration blocks read before an update, in reading order; each has the id of its
     * configuration key.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18),
        READ_CS_BLOCK_BOOTLOADER_VERSION(19);

        private final int keyId;

        ReadCsBlockState(int keyId) {
            this.keyId = keyId;
        }

        /**
         * @return the id of the configuration key this block holds
         */
        public int valueOf() {
            return keyId;
        }

        public ReadCsBlockState next() {
            final ReadCsBlockState[] values = values();
            return ordinal() + 1 < values.length ? values[ordinal() + 1] : null;
        }
    }

    private static ReadCsBlockState readCsBlockState = null;

    private State() {
    }

    public static synchronized ReadCsBlockState getReadCsBlockState() {
        return readCsBlockState;
    }

    static synchronized void setReadCsBlockState(ReadCsBlockState state) {
        readCsBlockState = state;
    }
}
