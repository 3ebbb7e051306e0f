package com.alvafen.bus;

/**
 * Posted when the dimming and colour temperature a controller event sets were configured.
 */
public class TargetConfiguredEvent {

    private final int dim;
    private final int cct;
    private final ControllerEvent controllerEvent;

    public TargetConfiguredEvent(int dim, int cct, ControllerEvent controllerEvent) {
        this.dim = dim;
        this.cct = cct;
        this.controllerEvent = controllerEvent;
    }

    public int getDim() {
        return dim;
    }

    public int getCct() {
        return cct;
    }

    public ControllerEvent getControllerEvent() {
        return controllerEvent;
    }

    /**
     * The controller event the target belongs to.
     */
    public enum ControllerEvent {
        EVENT_1, EVENT_2
    }
}
