package com.alvafen.util;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dates and times in the app go through this one instance (get()), so "now" comes from one place.
 */
public class DateUtils {

    private static final DateUtils INSTANCE = new DateUtils();

    protected DateUtils() {
    }

    public static DateUtils get() {
        return INSTANCE;
    }

    public Date now() {
        return new Date(System.currentTimeMillis());
    }

    /** A calendar set to now. */
    public Calendar calendar() {
        return calendarNow();
    }

    public Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public Calendar calendarNow() {
        return calendar(now());
    }

    /** Now in milliseconds since the epoch, as the text the items store in their date fields. */
    public String getCurrentTimeInMillis() {
        return String.valueOf(now().getTime());
    }

    public String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Whole days from the given date to now (0 for a null date or a date in the future). */
    public int getDiffDaysInTimeFromToday(Date date) {
        if (date == null) {
            return 0;
        }
        long diff = now().getTime() - date.getTime();
        return diff <= 0 ? 0 : (int) TimeUnit.MILLISECONDS.toDays(diff);
    }

    /** True from Monday to Thursday (the days the app asks for a rating). */
    public boolean isFromMondayToThursday() {
        int day = calendarNow().get(Calendar.DAY_OF_WEEK);
        return day >= Calendar.MONDAY && day <= Calendar.THURSDAY;
    }

    /** True when at least the given minutes have passed since the date (or the date is null). */
    public boolean isTimeElapsedMinutes(Date date, int minutes) {
        return date == null || now().getTime() - date.getTime() >= TimeUnit.MINUTES.toMillis(minutes);
    }

    /** True when at least the given seconds have passed since the date (or the date is null). */
    public boolean isTimeElapsedSeconds(Date date, int seconds) {
        return date == null || now().getTime() - date.getTime() >= TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * One date from a device's two answers: the day from the read-date answer and the time of day
     * from the read-time answer.
     */
    public Date getUnifiedDateFromMessageResponses(MessageResponse dateResponse, MessageResponse timeResponse) {
        Calendar date = calendar(((ReadDateMessageResponse) dateResponse).getDateFromDevice());
        Calendar time = calendar(((ReadTimeMessageResponse) timeResponse).getTimeFromDevice());
        date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        date.set(Calendar.SECOND, time.get(Calendar.SECOND));
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }
}
