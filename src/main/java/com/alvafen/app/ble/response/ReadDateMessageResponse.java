/*
 * Keeps a device date as plain year, month and day numbers and turns them into a Date at midnight
 * in the phone's default time zone.
 */
package com.alvafen.app.ble.response;

import java.util.Calendar;
import java.util.Date;

/**
 * The date a device keeps. Devices send the year as years after 2000.
 */
public class ReadDateMessageResponse extends MessageResponse {
    private final int year;
    private final int month;
    private final int day;

    public ReadDateMessageResponse(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public Date getDateFromDevice() {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // A year under 1000 is read as an offset from 2000, so 24 becomes 2024. The device month
        // is 1-based and Calendar's is 0-based, so month 3 becomes index 2. The clear() call
        // leaves the time at midnight.
        calendar.set(year < 1000 ? 2000 + year : year, month - 1, day);
        return calendar.getTime();
    }
}
