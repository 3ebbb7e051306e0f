package com.alvafen.app.common;

import android.content.Context;
import android.net.Uri;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PictureMapper;
import com.google.common.base.Optional;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import java.io.FileNotFoundException;

/**
 * View model of a screen about one item of the current location (a device, group, scene or
 * controller): initialize finds the item by its locator and binds the screen (view); then
 * doAfterInit runs, which pings a device unless setDoPing(false) was called. It keeps the item's
 * name and picture edits and saves them through the session and the changes service.
 */
@EBean
public abstract class ItemViewModel<T extends Item, V> extends ViewModel {

    /** Read by screens of other packages (InfoDialog, OTA), so it is public. */
    @Bean
    public HardwareDescriptorUtils hardwareDescriptorUtils;

    @Bean
    protected FirmwareManager firmwareManager;

    @RootContext
    protected Context context;

    protected T item;
    protected ItemLocator itemLocator;
    protected V view;
    protected boolean doPing = true;
    protected Uri requestedPictureUri;

    public void initialize(ItemLocator itemLocator) {
        initialize(itemLocator, null, false);
    }

    public void initialize(ItemLocator itemLocator, V view) {
        initialize(itemLocator, view, false);
    }

    /**
     * @param fromLocationCopy find the item in the location copy being edited (an item being
     *                         created or not yet saved) instead of the current location
     */
    public void initialize(ItemLocator itemLocator, V view, boolean fromLocationCopy) {
        this.itemLocator = itemLocator;
        this.view = view;
        if (itemLocator != null) {
            this.item = fromLocationCopy ? findInCopy(itemLocator) : find(itemLocator);
        }
        if (this.item instanceof HardwareDescriptorable && hardwareDescriptorUtils != null) {
            hardwareDescriptorUtils.init((HardwareDescriptorable) this.item);
        }
        doAfterInit();
    }

    /** Runs once the item is found; pings a device unless told not to. */
    protected void doAfterInit() {
        if (doPing && isDevice()) {
            ping();
        }
    }

    @SuppressWarnings("unchecked")
    protected T find(ItemLocator locator) {
        Location location = getCurrentLocation();
        return location == null ? null : (T) location.findItem(locator);
    }

    @SuppressWarnings("unchecked")
    private T findInCopy(ItemLocator locator) {
        Location location = getCurrentLocationCopy();
        Item found = location == null ? null : location.findItem(locator);
        return found != null ? (T) found : find(locator);
    }

    public Optional<Item> tryFind(ItemLocator locator) {
        return Optional.fromNullable((Item) find(locator));
    }

    public T getItem() {
        return item;
    }

    public ItemLocator getLocator() {
        if (item != null) {
            return item.getLocator();
        }
        return itemLocator;
    }

    public long getAviId() {
        return item.getAviId();
    }

    public String getName() {
        return item.getName();
    }

    /** The picture to show for the item (a file, a content URI or a server URL). */
    public String getPictureResource() {
        return item.getPicture();
    }

    public V getView() {
        return view;
    }

    public boolean getDoPing() {
        return doPing;
    }

    public void setDoPing(boolean doPing) {
        this.doPing = doPing;
    }

    public boolean isDevice() {
        return item != null && Item.Tag.DEVICE.equals(item.getTypeTag());
    }

    public boolean isGroup() {
        return item != null && Item.Tag.GROUP.equals(item.getTypeTag());
    }

    public boolean isScene() {
        return item != null && Item.Tag.SCENE.equals(item.getTypeTag());
    }

    public boolean isController() {
        return item != null && Item.Tag.CONTROLLER.equals(item.getTypeTag());
    }

    public boolean isHardwareDescriptorable() {
        return item != null && item.isHardwareDescriptorable();
    }

    public boolean isBatteryPowered() {
        if (!(item instanceof HardwareDescriptorable)) {
            return false;
        }
        HardwareDescriptor descriptor = ((HardwareDescriptorable) item).getHardwareDescriptor();
        return descriptor != null && Boolean.TRUE.equals(descriptor.isBatteryPowered());
    }

    /** A firmware update applies to the item (a device or controller with a newer firmware). */
    public boolean isUpgradeable() {
        return isHardwareDescriptorable() && hardwareDescriptorUtils != null && hardwareDescriptorUtils.isFirmwareNeedsUpdate();
    }

    /** Asks the item for its state (firmware version, clock) over the mesh. */
    public void ping() {
        if (getBLEService() == null || item == null || !getBLEService().isMeshActive()) {
            return;
        }
        getBLEService().ping(getAviId(), (response, code) -> {
            if (processPingInfo(response, code)) {
                notifyUpdateModel();
            }
        });
    }

    /**
     * Records what a ping answered (the item's main firmware version). True when the ping
     * succeeded.
     */
    public boolean processPingInfo(MessageResponse response, MessageResponseCode code) {
        if (!MessageResponseCode.SUCCESS.equals(code) || !(response instanceof PingMessageResponse)) {
            return false;
        }
        if (item instanceof HardwareDescriptorable) {
            HardwareDescriptor descriptor = ((HardwareDescriptorable) item).getHardwareDescriptor();
            String version = ((PingMessageResponse) response).getVersion();
            if (descriptor != null && version != null) {
                getSession().recordFirmware((HardwareDescriptorable) item, version, 0);
            }
        }
        return true;
    }

    /** Tells the screen that the model changed. */
    public void notifyUpdateModel() {
        if (view instanceof com.alvafen.app.common.viewmodel.ViewModelContext) {
            ((com.alvafen.app.common.viewmodel.ViewModelContext) view).refresh();
        }
    }

    public void changeName(String name) {
        if (name != null && !name.equals(item.getName())) {
            item.setName(name);
            saveAndNotify();
        }
    }

    /** The file a new picture of the item is written to. */
    public Uri requestPicture() {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.getIdentifier());
        return requestedPictureUri;
    }

    /** Uses the picture picked from the gallery. */
    public void changePicture(Uri uri) throws FileNotFoundException {
        PictureMapper.preparePicture(uri, requestPicture());
        changePicture(requestedPictureUri.toString());
    }

    /** Uses the photo the camera wrote to requestPicture(). */
    public void changePicture() throws FileNotFoundException {
        PictureMapper.preparePicture(requestedPictureUri != null ? requestedPictureUri : requestPicture());
        changePicture(requestedPictureUri.toString());
    }

    public void changePicture(String newPictureID) {
        item.setPictureID(newPictureID);
        item.setPictureLastUpdate(DateUtils.get().getCurrentTimeInMillis());
        item.setPictureUploaded(false);
        saveAndNotify();
    }

    private void saveAndNotify() {
        save();
        ChangesListener.getInstance().notifyChanges(item);
        getApplication().getChangesService().itemUpdated(item);
    }
}
