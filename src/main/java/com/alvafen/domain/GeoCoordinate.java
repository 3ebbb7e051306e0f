/*
 * Immutable latitude/longitude value created through the static factory. Equality compares both
 * numbers with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ; the hash uses the same
 * bit patterns, so equal coordinates hash alike.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A latitude/longitude pair in degrees.
 */
public class GeoCoordinate implements Serializable {

    @Expose
    private final double latitude;
    @Expose
    private final double longitude;

    private GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static GeoCoordinate create(double latitude, double longitude) {
        return new GeoCoordinate(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoCoordinate)) return false;
        GeoCoordinate that = (GeoCoordinate) o;
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        // The long arithmetic may overflow and wrap, which is harmless for hashing; the high and
        // low halves are then folded into an int.
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        // Latitude 40.5 and longitude -3.7 give "40.5,-3.7".
        return latitude + "," + longitude;
    }
}
