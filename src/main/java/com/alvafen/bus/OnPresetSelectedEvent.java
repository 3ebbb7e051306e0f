/*
 * Pairs the seek bar a preset was picked on with that preset, so a subscriber can tell which bar
 * the choice came from; both are fixed at construction.
 */
package com.alvafen.bus;

import com.alvafen.domain.Preset;
import com.alvafen.util.CustomSeekBar;

/**
 * Posted when a preset was selected on a seek bar.
 */
public class OnPresetSelectedEvent {

    private final CustomSeekBar customSeekbar;
    private final Preset preset;

    public OnPresetSelectedEvent(CustomSeekBar customSeekbar, Preset preset) {
        this.customSeekbar = customSeekbar;
        this.preset = preset;
    }

    public CustomSeekBar getCustomSeekbar() {
        return customSeekbar;
    }

    public Preset getPreset() {
        return preset;
    }
}
