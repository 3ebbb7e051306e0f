package com.alvafen.bus;

import java.util.Arrays;
import java.util.Date;

/**
 * Posted for every mesh message received over BLE: who sent it, its raw bytes and when it arrived.
 */
public class AviOnBleDataEvent {

    private final long bleTarget;
    private final byte[] bleData;
    private final Date date;

    public AviOnBleDataEvent(long bleTarget, byte[] bleData) {
        this(bleTarget, bleData, new Date());
    }

    public AviOnBleDataEvent(long bleTarget, byte[] bleData, Date date) {
        this.bleTarget = bleTarget;
        this.bleData = bleData;
        this.date = date;
    }

    /**
     * The avi id of the device that sent the message.
     */
    public long getBleTarget() {
        return bleTarget;
    }

    public byte[] getBleData() {
        return bleData;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "AviOnBleDataEvent{bleTarget=" + bleTarget + ", bleData=" + Arrays.toString(bleData) + ", date=" + date + '}';
    }
}
