/*
 * Mutable holder for one scene entry as a device stores it. It records which scene (identifier)
 * and which member (memberID) the entry is for, and how that member looks and changes: mode,
 * colour, dim level, and transition mode and time. Fields are set one by one through setters,
 * start at zero, and are neither checked nor converted.
 */
package com.alvafen.app.ble.response;

/**
 * A scene as one device stores it, read from two rows of its scene table.
 */
public class ReadSceneMessageResponse extends MessageResponse {
    /**
     * The two IDs are longs, wide enough for any unsigned 32-bit value. The other five fields are
     * ints.
     */
    private long identifier;
    private long memberID;
    private int memberMode;
    private int memberColor;
    private int memberDim;
    private int transitionMode;
    private int transitionTime;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public long getMemberID() {
        return memberID;
    }

    public void setMemberID(long memberID) {
        this.memberID = memberID;
    }

    public int getMemberMode() {
        return memberMode;
    }

    public void setMemberMode(int memberMode) {
        this.memberMode = memberMode;
    }

    public int getMemberColor() {
        return memberColor;
    }

    public void setMemberColor(int memberColor) {
        this.memberColor = memberColor;
    }

    public int getMemberDim() {
        return memberDim;
    }

    public void setMemberDim(int memberDim) {
        this.memberDim = memberDim;
    }

    public int getTransitionMode() {
        return transitionMode;
    }

    public void setTransitionMode(int transitionMode) {
        this.transitionMode = transitionMode;
    }

    public int getTransitionTime() {
        return transitionTime;
    }

    public void setTransitionTime(int transitionTime) {
        this.transitionTime = transitionTime;
    }
}
