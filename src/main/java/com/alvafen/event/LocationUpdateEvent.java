package com.alvafen.event;

import com.alvafen.domain.GeoCoordinate;

/**
 * Posted when the coordinate of a location changes.
 */
public class LocationUpdateEvent {

    private final GeoCoordinate coordinate;

    public LocationUpdateEvent(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
