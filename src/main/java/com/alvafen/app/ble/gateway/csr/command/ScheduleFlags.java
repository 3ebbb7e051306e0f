package com.alvafen.app.ble.gateway.csr.command;

/**
 * What a legacy (v1) schedule entry does at its time: switch on or off at a clock time, at
 * sunrise or at sunset.
 */
public enum ScheduleFlags {
    SUNRISE_ON((byte) 0x01),
    SUNSET_ON((byte) 0x02),
    ON((byte) 0x04),
    SUNRISE_OFF((byte) 0x10),
    SUNSET_OFF((byte) 0x20),
    OFF((byte) 0x40);

    private final byte code;

    ScheduleFlags(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public boolean isOn() {
        return this == SUNRISE_ON || this == SUNSET_ON || this == ON;
    }

    public static ScheduleFlags fromCode(byte code) {
        for (ScheduleFlags flags : values()) {
            if (flags.code == code) {
                return flags;
            }
        }
        return null;
    }
}
