package com.alvafen.app.common;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

import org.androidannotations.annotations.EBean;

/**
 * View model of a screen about an operable item (device, group or scene): on top of
 * ItemViewModel it reads and changes the item's light state (power, white temperature) and removes
 * the item from the location. dirty tells that the screen holds edits not saved yet.
 */
@EBean
public abstract class OperableItemViewModel<T extends OperableItem, V> extends ItemViewModel<T, V> {

    protected EventManager eventManager = new EventManager();
    protected boolean dirty = false;

    @Override
    public void initialize(ItemLocator itemLocator, V view) {
        super.initialize(itemLocator, view);
    }

    @Override
    public void initialize(ItemLocator itemLocator, V view, boolean fromLocationCopy) {
        super.initialize(itemLocator, view, fromLocationCopy);
    }

    /** Narrowed here so that screens holding this view model untyped still get an OperableItem. */
    @Override
    public T getItem() {
        return super.getItem();
    }

    /** Shows (and edits) this item instead of the one found by locator (a scene member's copy). */
    @SuppressWarnings("unchecked")
    public void setOperableItem(OperableItem operableItem) {
        this.item = (T) operableItem;
    }

    /** The item as a group; only for a group screen. */
    public Group getGroupItem() {
        return (Group) item;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean hasColor() {
        return item != null && item.supportColor();
    }

    public boolean isCandlelightActive() {
        return item != null && item.isCandlelightActive();
    }

    public boolean supportsWhites() {
        return item != null && (item.supportWhite() || item.supportCCT());
    }

    /** Sets the item's white temperature (Kelvin) and sends it to the item. */
    public void setWhite(int temperature) {
        item.setColorAndMode(ColorMode.WHITE, temperature);
        if (getBLEService() != null) {
            getBLEService().white(getAviId(), temperature);
        }
    }

    /** Switches the item on when it is off and off when it is on (the caller sends the power). */
    public void changeDeviceState() {
        item.toggle();
    }

    public boolean deviceIsOn() {
        return item != null && item.isOn();
    }

    /** Removes the item from the current location and saves it. */
    public void remove() {
        getCurrentLocation().removeItem(item);
        save();
    }
}
