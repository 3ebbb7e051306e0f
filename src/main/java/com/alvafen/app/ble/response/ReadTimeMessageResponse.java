package com.alvafen.app.ble.response;

import java.util.Calendar;
import java.util.Date;

/**
 * The time of day a device keeps, as sent by the device: hour, minute, second and two more bytes
 * (written as zero by the app).
 */
public class ReadTimeMessageResponse extends MessageResponse {
    private final int hour;
    private final int minute;
    private final int second;
    private final int extra1;
    private final int extra2;

    public ReadTimeMessageResponse(int hour, int minute, int second, int extra1, int extra2) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /**
     * @return today at the device's time of day
     */
    public Date getTimeFromDevice() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
