package com.alvafen.domain;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A countdown running on an item: started at stimer (ms since the epoch), with remaining seconds
 * left at that time.
 */
public class Countdown implements Serializable {

    @Expose
    private long stimer;
    @Expose
    private int remaining;

    public Countdown() {
    }

    public long getStimer() {
        return stimer;
    }

    public void setStimer(long stimer) {
        this.stimer = stimer;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }
}
