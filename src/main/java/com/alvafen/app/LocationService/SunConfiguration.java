/*
 * Holds one month's sunrise and sunset as hour and minute, together with the time zone they are
 * expressed in. It can restate both times in another zone by reading them as wall times on the
 * 15th of that month in the current year.
 */
package com.alvafen.app.LocationService;

import com.alvafen.domain.schedule.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sunrise and sunset of a location for one month (1 is January), in the phone's time zone unless
 * made for another one with {@link #SunConfiguration(SunConfiguration, TimeZone)}.
 */
public class SunConfiguration {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private final int month;
    private final Time sunrise;
    private final Time sunset;
    private final TimeZone timeZone;

    public SunConfiguration(int month, Time sunrise, Time sunset) {
        this(month, sunrise, sunset, TimeZone.getDefault());
    }

    public SunConfiguration(int month, Time sunrise, Time sunset, TimeZone timeZone) {
        this.month = month;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.timeZone = timeZone;
    }

    /**
     * The same sun times told in another time zone (the day taken is the 15th of the month of this
     * year).
     */
    public SunConfiguration(SunConfiguration configuration, TimeZone timeZone) throws ParseException {
        this.month = configuration.month;
        this.timeZone = timeZone;
        // The source's month and zone are used for both times, so both conversions happen on the
        // same day.
        this.sunrise = convert(configuration.sunrise, configuration.timeZone, timeZone, configuration.month);
        this.sunset = convert(configuration.sunset, configuration.timeZone, timeZone, configuration.month);
    }

    private static Time convert(Time time, TimeZone from, TimeZone to, int month) throws ParseException {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        SimpleDateFormat parser = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        parser.setTimeZone(from);
        // The wall time is read in the source zone on the 15th of the month of the current year,
        // so the offset used, daylight saving included, is that day's.
        Date date = parser.parse(String.format(Locale.US, "%04d-%02d-15 %02d:%02d", year, month, time.getHour(), time.getMinute()));
        Calendar calendar = Calendar.getInstance(to, Locale.US);
        calendar.setTime(date);
        // Only hour and minute are kept, so a shift across midnight drops the day: 20:00 at UTC-5
        // becomes 01:00 UTC.
        return new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public int getMonth() {
        return month;
    }

    public Time getSunrise() {
        return sunrise;
    }

    public Time getSunset() {
        return sunset;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        // Minutes are printed without padding, so 6:05 reads as 6:5.
        return "SunConfiguration{month=" + month + ", sunrise=" + sunrise.getHour() + ":" + sunrise.getMinute()
                + ", sunset=" + sunset.getHour() + ":" + sunset.getMinute() + "}";
    }
}
