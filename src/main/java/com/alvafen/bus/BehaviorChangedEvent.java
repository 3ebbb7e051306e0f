package com.alvafen.bus;

/**
 * Posted when the user leaves a screen that edits one attribute of a behavior; behaviorHasChanged tells whether it was changed.
 */
public class BehaviorChangedEvent {

    private final boolean behaviorHasChanged;
    private final BehaviorAttributeChanged behaviorAttributeChanged;

    public BehaviorChangedEvent(boolean behaviorHasChanged, BehaviorAttributeChanged behaviorAttributeChanged) {
        this.behaviorHasChanged = behaviorHasChanged;
        this.behaviorAttributeChanged = behaviorAttributeChanged;
    }

    public boolean getBehaviorHasChanged() {
        return behaviorHasChanged;
    }

    public BehaviorAttributeChanged getBehaviorAttributeChanged() {
        return behaviorAttributeChanged;
    }

    /**
     * The attribute of the behavior that the screen edits.
     */
    public enum BehaviorAttributeChanged {
        MODE_FROM, MODE_TO, TIME_FROM, TIME_TO
    }
}
