/*
 * Claims a device into the current location, then drops the LocationsManager and
 * LocationsSerializer singletons so that the next getInstance_ builds fresh ones that must read
 * the stored data. The location's id, the device's name and its CCT support must come back
 * unchanged.
 */
package com.alvafen.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.google.common.base.Optional;

import com.alvafen.app.settings.ClaimedDeviceTestBase;

import org.junit.Test;

/** The user's locations as stored on the phone (LocationsManager through LocationsSerializer). */
public class LocationsManagerTest extends ClaimedDeviceTestBase {

    @Test
    public void locationWithItsDeviceOutlivesARestartOfTheApp() throws Exception {
        claimedDevice("restart@example.com", 2, "Hall downlight");
        // The id is kept before the singletons are dropped so it can be compared with what is read
        // back.
        long locationAvid = LocationsManager_.getInstance_(app()).getCurrentLocation().getAviId();
        settle(); // the background save

        // a new process: the managers read what was stored
        dropSingletons(LocationsManager_.class.getName(), LocationsSerializer_.class.getName());
        Location location = LocationsManager_.getInstance_(app()).getCurrentLocation();

        assertEquals(locationAvid, location.getAviId());
        Optional<Item> stored = location.findItem(device.getAviId());
        assertTrue(stored.isPresent());
        assertEquals("Hall downlight", stored.get().getName());
        assertTrue(((Device) stored.get()).supportCCT());
    }
}
