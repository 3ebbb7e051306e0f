package com.alvafen.domain;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;

/**
 * How a scene fades in when it starts: over {@link #getDuration()} (in the unit the mesh takes),
 * starting from off, from the current status or from another scene.
 */
public class Transition implements Serializable {

    @Expose
    private int duration;
    @Expose
    private boolean transitionEnabled;
    @Expose
    private TransitionType selectedTransition = TransitionType.FROM_STATUS;
    @Expose
    private long targetSceneId;

    public Transition() {
    }

    /**
     * Adds the server representation of this transition under "transition" when any of its values
     * differs from the original (or there is no original).
     */
    public void getChanges(Transition original, Map<String, Object> changes) {
        if (original == null
                || original.duration != duration
                || original.transitionEnabled != transitionEnabled
                || original.selectedTransition != selectedTransition
                || original.targetSceneId != targetSceneId) {
            Map<String, Object> data = new java.util.HashMap<>();
            data.put("duration", duration);
            data.put("active", transitionEnabled);
            if (selectedTransition != null) {
                data.put("start_mode", selectedTransition.getDescription());
            }
            data.put("target_scene_avid", targetSceneId);
            changes.put("transition", data);
        }
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public TransitionType getSelectedTransition() {
        return selectedTransition;
    }

    public void setSelectedTransition(TransitionType selectedTransition) {
        this.selectedTransition = selectedTransition;
    }

    public long getTargetSceneId() {
        return targetSceneId;
    }

    public void setTargetSceneId(long targetSceneId) {
        this.targetSceneId = targetSceneId;
    }

    public boolean isTransitionEnabled() {
        return transitionEnabled;
    }

    public void setTransitionEnabled(boolean transitionEnabled) {
        this.transitionEnabled = transitionEnabled;
    }

    /**
     * Where the transition starts from; the description is the server's start_mode.
     */
    public enum TransitionType {
        FROM_OFF("from_off"),
        FROM_SCENE("from_scene"),
        FROM_STATUS("from_status");

        private final String description;

        TransitionType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
