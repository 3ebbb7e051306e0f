/*
 * Turns a geographic coordinate into twelve monthly sunrise and sunset times and stores them on
 * the session's current location, either when a LocationUpdateEvent arrives or after a one-shot
 * position fix. start() asks for network-provider updates on the main looper only when the current
 * location lacks a coordinate. The first callback fills in the coordinate, saves the session,
 * recomputes the sun times and calls stop(). The listener field doubles as the "updates running"
 * flag that start() checks and stop() clears.
 */
package com.alvafen.app.LocationService;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.Location;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.event.LocationUpdateEvent;
import com.alvafen.event.Subscriber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The sun times of the current location: whenever its coordinate is known or changes, sunrise and
 * sunset are worked out for every month of the year (the schedules that follow the sun use
 * them). When the location has no coordinate yet, {@link #start()} takes the phone's position
 * (with the location permission) and gives it to the location; {@link #stop()} ends that.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LocationService implements Subscriber {

    private static final String TAG = LocationService.class.getSimpleName();
    /** The sun's centre 50' below the horizon: refraction and the sun's radius. */
    private static final double ZENITH = 90.833;

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    /**
     * This bean registers itself here after injection; onEvent is its handler for
     * LocationUpdateEvent.
     */
    private final EventManager eventManager = new EventManager();
    private LocationManager locationManager;
    /**
     * Non-null only while position updates are requested; start() uses it to avoid registering
     * twice, and stop() resets it.
     */
    private LocationListener locationListener;

    @AfterInject
    protected void afterInject() {
        eventManager.register(this);
    }

    public void onEvent(LocationUpdateEvent event) {
        // Events without a coordinate are ignored, so the location's sun times stay as they were.
        if (event.getCoordinate() != null) {
            calculateSunriseSunset(event.getCoordinate());
        }
    }

    /**
     * Works out the twelve months' sun times at the coordinate and gives them to the current
     * location.
     */
    public List<SunConfiguration> calculateSunriseSunset(GeoCoordinate coordinate) {
        List<SunConfiguration> configurations = new ArrayList<>();
        // A null coordinate yields an empty list and leaves the current location untouched.
        if (coordinate == null) {
            return configurations;
        }
        TimeZone timeZone = TimeZone.getDefault();
        // The year is read on every run, so the table is always built for the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int month = 1; month <= 12; month++) {
            Calendar day = Calendar.getInstance(timeZone);
            // clear() drops the current time so only the fields set next count; the month field is
            // zero-based, so month 1 becomes January 15 at 12:00.
            day.clear();
            day.set(year, month - 1, 15, 12, 0);
            // The offset is taken at that month's noon, so daylight saving is included where it
            // applies: an offset of -18000000 ms gives -5.0 hours.
            double offsetHours = timeZone.getOffset(day.getTimeInMillis()) / 3600000.0;
            // For January 15 this is 15; for December 15 it is 349, or 350 in a leap year.
            int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
            // When the sun does not rise or set that day, sunrise falls back to 06:00 and sunset
            // to 18:00.
            Time sunrise = toTime(sunTime(true, dayOfYear, coordinate.getLatitude(), coordinate.getLongitude(), offsetHours), 6, 0);
            Time sunset = toTime(sunTime(false, dayOfYear, coordinate.getLatitude(), coordinate.getLongitude(), offsetHours), 18, 0);
            configurations.add(new SunConfiguration(month, sunrise, sunset, timeZone));
        }
        // The list is returned even when the session has no current location, in which case
        // nothing is stored.
        Location location = session != null ? session.getCurrentLocation() : null;
        if (location != null) {
            location.setSunriseSunset(configurations);
        }
        AviOnLogger.i(TAG, "Sun times calculated for " + coordinate.getLatitude() + "," + coordinate.getLongitude());
        return configurations;
    }

    private static Time toTime(double hours, int polarHour, int polarMinute) {
        if (Double.isNaN(hours)) {
            // No sunrise or sunset that day (polar day or night).
            return new Time(polarHour, polarMinute);
        }
        // Rounds to whole minutes and wraps at 1440: 6.5 hours gives 390 minutes, which is 06:30,
        // and 23.999 hours rounds to 1440 and becomes 00:00.
        int minutes = (int) Math.round(hours * 60) % (24 * 60);
        return new Time(minutes / 60, minutes % 60);
    }

    /**
     * Local hour (0..24) of sunrise or sunset on that day of the year, NaN when there is none
     * (the usual almanac formulas).
     */
    static double sunTime(boolean rising, int dayOfYear, double latitude, double longitude, double offsetHours) {
        double lngHour = longitude / 15.0;
        // t is the day of the year plus the fraction of a day at 06:00 or 18:00 local mean time,
        // shifted by the longitude in hours.
        double t = dayOfYear + (((rising ? 6 : 18) - lngHour) / 24.0);
        double meanAnomaly = (0.9856 * t) - 3.289;
        double trueLongitude = normalize(meanAnomaly + (1.916 * sin(meanAnomaly)) + (0.020 * sin(2 * meanAnomaly)) + 282.634, 360);
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * tan(trueLongitude))), 360);
        // atan only returns -90..90 degrees, so the right ascension is moved into the same
        // quadrant as the true longitude. For a true longitude of 100, atan gives about -79.1,
        // normalized to 280.9; adding 90 - 270 brings it to 100.9.
        rightAscension += (Math.floor(trueLongitude / 90) * 90) - (Math.floor(rightAscension / 90) * 90);
        rightAscension /= 15.0;
        double sinDeclination = 0.39782 * sin(trueLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        // A value above 1 means the sun never climbs to the zenith angle that day, and below -1
        // that it never sinks to it; either way there is no event.
        double cosHourAngle = (cos(ZENITH) - (sinDeclination * sin(latitude))) / (cosDeclination * cos(latitude));
        if (cosHourAngle > 1 || cosHourAngle < -1) {
            return Double.NaN;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        if (rising) {
            // Sunrise takes the hour angle before noon, which is 360 minus the computed one.
            hourAngle = 360 - hourAngle;
        }
        hourAngle /= 15.0;
        double localMeanTime = hourAngle + rightAscension - (0.06571 * t) - 6.622;
        // Both normalizations keep the hour in 0..24, so a negative UTC hour, or an offset that
        // carries past midnight, wraps around.
        double universalTime = normalize(localMeanTime - lngHour, 24);
        return normalize(universalTime + offsetHours, 24);
    }

    private static double normalize(double value, double range) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and the correction gives
        // 330.
        double result = value % range;
        return result < 0 ? result + range : result;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double tan(double degrees) {
        return Math.tan(Math.toRadians(degrees));
    }

    /**
     * Takes the phone's position for a current location that has no coordinate yet.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        Location location = session != null ? session.getCurrentLocation() : null;
        // Nothing happens when there is no current location, when it already has a coordinate, or
        // when updates are already running.
        if (location == null || location.hasCoordinate() || locationListener != null) {
            return;
        }
        // Either fine or coarse permission is enough; only when both are missing does the method
        // return without requesting updates.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AviOnLogger.i(TAG, "No location permission, position not taken");
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location position) {
                Location current = session.getCurrentLocation();
                // The location may have gained a coordinate since start(); in that case it is left
                // unchanged.
                if (current != null && !current.hasCoordinate()) {
                    current.updateCoordinate(position.getLatitude(), position.getLongitude());
                    session.save();
                    calculateSunriseSunset(current.getCoordinate());
                }
                // Called on every fix, so at most one position is used per start().
                stop();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Updates come from the network provider at most once a minute and after 100 metres of
            // movement, with callbacks on the main thread.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100f, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            AviOnLogger.e(TAG, "requestLocationUpdates failed: " + e.getMessage());
            // Clearing the field lets a later start() try again.
            locationListener = null;
        }
    }

    /**
     * Ends the position updates (the app goes to the background).
     */
    public void stop() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Cleared even when no manager exists, so start() can run again.
        locationListener = null;
    }
}
