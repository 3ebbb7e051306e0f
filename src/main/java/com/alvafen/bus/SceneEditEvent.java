package com.alvafen.bus;

import com.alvafen.domain.Scene;

/**
 * Posted (sticky) with the scene being edited, so the screens of the edition share it.
 */
public class SceneEditEvent {

    private Scene scene;

    public SceneEditEvent() {
    }

    public SceneEditEvent(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }
}
