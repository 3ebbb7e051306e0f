/*
 * Mutable holder for one controller association, filled field by field through setters rather than
 * a constructor, so every field stays zero until something sets it. The identifier and destination
 * are longs, while the action and the five values are ints. The class only stores and returns them
 * and checks no range or combination.
 */
package com.alvafen.app.ble.response;

/**
 * A controller association as the controller stores it, read from two rows of its table.
 */
public class ReadAssociationMessageResponse extends MessageResponse {
    /**
     * Kept as long, which is wide enough to hold any unsigned 32-bit number without it turning
     * negative.
     */
    private long identifier;
    private long destination;
    /**
     * The action and the five values are kept as plain ints and are not decoded here.
     */
    private int action;
    private int val1;
    private int val2;
    private int val3;
    private int val4;
    private int val5;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public long getDestination() {
        return destination;
    }

    public void setDestination(long destination) {
        this.destination = destination;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getVal1() {
        return val1;
    }

    public void setVal1(int val1) {
        this.val1 = val1;
    }

    public int getVal2() {
        return val2;
    }

    public void setVal2(int val2) {
        this.val2 = val2;
    }

    public int getVal3() {
        return val3;
    }

    public void setVal3(int val3) {
        this.val3 = val3;
    }

    public int getVal4() {
        return val4;
    }

    public void setVal4(int val4) {
        this.val4 = val4;
    }

    public int getVal5() {
        return val5;
    }

    public void setVal5(int val5) {
        this.val5 = val5;
    }
}
