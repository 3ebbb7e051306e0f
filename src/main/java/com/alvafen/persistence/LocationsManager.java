package com.alvafen.persistence;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.LocationsSavedEvent;
import com.alvafen.domain.Location;
import com.alvafen.event.EventManager;
import com.google.common.base.Optional;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's locations, kept in storage. They are read on first use; {@link #save()} writes them
 * (in the background) and posts {@link LocationsSavedEvent}. The current location is the first
 * one.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LocationsManager extends Manager<Location[]> {

    private static final String TAG = "LocationsManager";

    private List<Location> locations;
    private final EventManager eventManager = new EventManager();

    public LocationsManager() {
        super(Location[].class);
    }

    private synchronized List<Location> locations() {
        if (locations == null) {
            locations = new ArrayList<>();
            try {
                Location[] stored = load();
                if (stored != null) {
                    locations.addAll(Arrays.asList(stored));
                }
            } catch (Exception e) {
                AviOnLogger.e(TAG, "Error loading locations: " + e.getMessage());
            }
        }
        return locations;
    }

    /**
     * The location the user works in, or null when there is none.
     */
    public synchronized Location getCurrentLocation() {
        List<Location> all = locations();
        return all.isEmpty() ? null : all.get(0);
    }

    public synchronized Optional<Location> findLocation(long aviId) {
        for (Location location : locations()) {
            if (location.getAviId() == aviId) {
                return Optional.of(location);
            }
        }
        return Optional.absent();
    }

    /**
     * A copy of the list of locations.
     */
    public synchronized List<Location> getLocations() {
        return new ArrayList<>(locations());
    }

    /**
     * Adds the location, in place of a stored one with the same id.
     */
    public synchronized void addLocation(Location location) {
        if (location == null) {
            return;
        }
        List<Location> all = locations();
        int index = indexOf(location.getAviId());
        if (index >= 0) {
            all.set(index, location);
        } else {
            all.add(location);
        }
    }

    /**
     * Puts the location in place of the stored one with the same id, or adds it.
     */
    public synchronized void updateLocation(Location location) {
        addLocation(location);
    }

    public synchronized void removeLocation(Location location) {
        if (location == null) {
            return;
        }
        int index = indexOf(location.getAviId());
        if (index >= 0) {
            locations().remove(index);
        }
    }

    private int indexOf(long aviId) {
        List<Location> all = locations();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getAviId() == aviId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Forgets every location, also in storage.
     */
    public synchronized void purge() {
        locations = new ArrayList<>();
        try {
            remove();
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error removing locations: " + e.getMessage());
        }
    }

    /**
     * Writes the locations to storage.
     */
    @Background
    public void save() {
        Location[] toSave;
        synchronized (this) {
            toSave = locations().toArray(new Location[0]);
        }
        try {
            save(toSave);
            eventManager.post(new LocationsSavedEvent());
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error saving locations: " + e.getMessage());
        }
    }
}
