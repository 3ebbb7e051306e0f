package com.alvafen.domain;

import java.io.Serializable;

/**
 * Settings of one motion event of a controller, carried to and from the screen that edits them:
 * the dimming and white (CCT) it sets, how long it lasts and whether it lasts the full night.
 */
public class MotionEventSettingsData implements Serializable {

    private Integer dim;
    private Integer white;
    private int delay;
    private boolean fullNightActive;

    public MotionEventSettingsData(int dim, int white, int delay, boolean fullNightActive) {
        this.dim = dim;
        this.white = white;
        this.delay = delay;
        this.fullNightActive = fullNightActive;
    }

    public Integer getDim() {
        return dim;
    }

    public void setDim(Integer dim) {
        this.dim = dim;
    }

    public Integer getWhite() {
        return white;
    }

    public void setWhite(Integer white) {
        this.white = white;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean getFullNightActive() {
        return fullNightActive;
    }

    public void setFullNightActive(boolean fullNightActive) {
        this.fullNightActive = fullNightActive;
    }
}
