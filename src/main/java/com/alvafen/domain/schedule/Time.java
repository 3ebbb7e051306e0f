package com.alvafen.domain.schedule;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Locale;

/**
 * A time of day, to the minute. Out-of-range values wrap around the day, so 6:75 is 7:15 and
 * 25:00 is 1:00. SUNRISE and SUNSET stand for the sun times where the real ones are not known.
 */
public class Time implements Serializable, Comparable<Time> {

    public static final Time SUNRISE = new Time(6, 0);
    public static final Time SUNSET = new Time(18, 0);

    private static final int MINUTES_PER_DAY = 24 * 60;

    @Expose
    private int hour;
    @Expose
    private int minute;

    public Time(int hour, int minute) {
        int minutes = ((hour * 60 + minute) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY;
        this.hour = minutes / 60;
        this.minute = minutes % 60;
    }

    public Time(Time time) {
        this(time.hour, time.minute);
    }

    /**
     * Reads "H:mm" or "HH:mm" (seconds, when present, are ignored); null when the text is not a
     * time.
     */
    public static Time fromString(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split(":");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new Time(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Minutes since midnight.
     */
    public int getMinutesOfDay() {
        return hour * 60 + minute;
    }

    /**
     * The hour on a 12-hour clock: 0:30 and 12:30 give 12, 13:00 gives 1.
     */
    public int getAmPmHour() {
        int h = hour % 12;
        return h == 0 ? 12 : h;
    }

    /**
     * "AM" before noon, "PM" from noon.
     */
    public String getAmPm() {
        return hour < 12 ? "AM" : "PM";
    }

    @Override
    public int compareTo(Time other) {
        return Integer.compare(getMinutesOfDay(), other.getMinutesOfDay());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Time)) return false;
        Time time = (Time) o;
        return hour == time.hour && minute == time.minute;
    }

    @Override
    public int hashCode() {
        return getMinutesOfDay();
    }

    /**
     * "HH:mm", for example "07:05".
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }
}
