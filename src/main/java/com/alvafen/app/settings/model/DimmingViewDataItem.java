package com.alvafen.app.settings.model;

/**
 * One slider value of the item settings screen (dim level, CCT, a colour channel, hue or
 * saturation) with the power state it goes with. {@code fromUser} tells whether the value comes
 * from the user's touch (true) or from the item / device (false).
 */
public class DimmingViewDataItem {

    private int dimming;
    private boolean powerOnOff;
    private boolean dimmingGroupIsMixed;
    private boolean fromUser;

    public DimmingViewDataItem() {
    }

    public int getDimming() {
        return dimming;
    }

    public void setDimming(int dimming) {
        this.dimming = dimming;
    }

    public boolean getPowerOnOff() {
        return powerOnOff;
    }

    public void setPowerOnOff(boolean powerOnOff) {
        this.powerOnOff = powerOnOff;
    }

    public boolean getDimmingGroupIsMixed() {
        return dimmingGroupIsMixed;
    }

    public void setDimmingGroupIsMixed(boolean dimmingGroupIsMixed) {
        this.dimmingGroupIsMixed = dimmingGroupIsMixed;
    }

    public boolean getFromUser() {
        return fromUser;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
    }

    /** A value read from the item: not from the user. */
    public DimmingViewDataItem updateValue(int dimming, boolean powerOnOff) {
        return updateValue(dimming, powerOnOff, false, false);
    }

    /** A value read from the item (a group may report mixed levels): not from the user. */
    public DimmingViewDataItem updateValue(int dimming, boolean powerOnOff, boolean dimmingGroupIsMixed) {
        return updateValue(dimming, powerOnOff, dimmingGroupIsMixed, false);
    }

    public DimmingViewDataItem updateValue(int dimming, boolean powerOnOff, boolean dimmingGroupIsMixed, boolean fromUser) {
        this.dimming = dimming;
        this.powerOnOff = powerOnOff;
        this.dimmingGroupIsMixed = dimmingGroupIsMixed;
        this.fromUser = fromUser;
        return this;
    }

    @Override
    public String toString() {
        return "DimmingViewDataItem{dimming=" + dimming + ", powerOnOff=" + powerOnOff
                + ", mixed=" + dimmingGroupIsMixed + ", fromUser=" + fromUser + '}';
    }
}
