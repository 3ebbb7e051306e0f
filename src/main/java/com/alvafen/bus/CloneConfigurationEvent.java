package com.alvafen.bus;

import com.alvafen.domain.Controller;

/**
 * Posted when a controller is checked or unchecked as a target of the configuration cloning.
 */
public class CloneConfigurationEvent {

    private final Controller controller;
    private final boolean selected;

    public CloneConfigurationEvent(Controller controller, boolean selected) {
        this.controller = controller;
        this.selected = selected;
    }

    public Controller getController() {
        return controller;
    }

    public boolean isSelected() {
        return selected;
    }
}
