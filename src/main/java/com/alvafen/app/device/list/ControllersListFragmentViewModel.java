/*
 * Supplies the item lists for the controllers screen from the session's current location, and
 * returns new empty lists when no location is set. Controllers are sorted by name when that
 * permission is available and by descending aviId otherwise. getRabAndControllers joins Rabs then
 * controllers, matching the Rabs-first order of the list. The class also fills missing picture ids
 * from local files and reports whether any controller firmware update is pending.
 */
package com.alvafen.app.device.list;

import android.net.Uri;

import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.ViewModel;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Item;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ControllersListFragmentViewModel extends ViewModel {
    private static String TAG = "ControllersListFragmentViewModel";
    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Only controllers with a picture URL but no picture id are changed; if the file allocated for
     * the identifier exists, its file URI becomes the picture id.
     */
    public void checkValidPictureID() {
        for (Item item : getControllers()) {
            if (!StringUtils.isNullOrEmpty(item.getPictureURL()) && StringUtils.isNullOrEmpty(item.getPictureID())) {
                File pictureFile = PictureMapper.allocatePictureFile(item.getIdentifier());
                if (pictureFile.exists()) {
                    item.setPictureID(Uri.fromFile(pictureFile).toString());
                }
            }
        }
    }

    public List<Item> getControllers() {
        if (getSession().getCurrentLocation() == null) {
            return Lists.newArrayList();
        }
        List<Item> controllers = getSession().getCurrentLocation().getItems(Item.Tag.CONTROLLER);
        // Collections.sort reorders the list that getItems returned.
        if (permissionsManager.isSortByNameAvailable()) {
            Collections.sort(controllers, new OrderByNameAZ());
        } else {
            Collections.sort(controllers, new OrderByGreaterId());
        }
        return controllers;
    }

    protected List<Item> getRabAndControllers() {
        List<Item> result = Lists.newArrayList();
        result.addAll(getRabs());
        result.addAll(getControllers());
        return result;
    }

    public List<Item> getRabs() {
        return getSession().getCurrentLocation() != null ? getSession().getCurrentLocation().getItems(Item.Tag.RAB) : Lists.newArrayList();
    }

    /**
     * Sorts by aviId in descending order, with a null item counting as 0: ids 5 and 12 and a null
     * item sort as 12, 5, null.
     */
    private class OrderByGreaterId extends Ordering<Item> {
        @Override
        public int compare(Item item1, Item item2) {
            long aviId1 = item1 != null
                    ? item1.getAviId()
                    : 0;
            long aviId2 = item2 != null
                    ? item2.getAviId()
                    : 0;
            return Long.compare(aviId2, aviId1);
        }
    }

    /**
     * Requires device-upgrade permission and a current location; returns true at the first
     * controller whose firmware update is both available and needed.
     */
    public boolean hasPendingUpdates() {
        if (permissionsManager.isDeviceUpgradingAvailable() && getSession().getCurrentLocation() != null) {
            for (Controller c : getSession().getCurrentLocation().getControllers()) {
                if (c.getHardwareDescriptor().isFirmwareUpdateAvailable() && c.getHardwareDescriptor().isFirmwareNeedsUpdate()) {
                    return true;
                }
            }
        }
        return false;
    }
}
