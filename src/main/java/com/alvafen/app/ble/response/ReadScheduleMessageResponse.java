/*
 * Mutable holder for one schedule entry as a device stores it, with a start part and an end part
 * that mirror each other: days, hour, minute, dim level and trigger. Fields are filled one by one
 * through setters and start at zero. So an entry whose end part was never set reads as days 0,
 * hour 0 and minute 0. Nothing here checks ranges or relates start to end, so an end before the
 * start is kept as given.
 */
package com.alvafen.app.ble.response;

/**
 * A schedule as one device stores it, read from three rows of its schedule table.
 */
public class ReadScheduleMessageResponse extends MessageResponse {
    private long identifier;
    /**
     * Start fields, paired one for one with the end fields below. Days is stored as a plain int
     * and is not decoded here.
     */
    private int startDays;
    private int startHour;
    private int startMinute;
    private int startDim;
    private int startTrigger;
    private int endDays;
    private int endHour;
    private int endMinute;
    private int endDim;
    private int endTrigger;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public int getStartDays() {
        return startDays;
    }

    public void setStartDays(int startDays) {
        this.startDays = startDays;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getStartDim() {
        return startDim;
    }

    public void setStartDim(int startDim) {
        this.startDim = startDim;
    }

    public int getStartTrigger() {
        return startTrigger;
    }

    public void setStartTrigger(int startTrigger) {
        this.startTrigger = startTrigger;
    }

    public int getEndDays() {
        return endDays;
    }

    public void setEndDays(int endDays) {
        this.endDays = endDays;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getEndDim() {
        return endDim;
    }

    public void setEndDim(int endDim) {
        this.endDim = endDim;
    }

    public int getEndTrigger() {
        return endTrigger;
    }

    public void setEndTrigger(int endTrigger) {
        this.endTrigger = endTrigger;
    }
}
