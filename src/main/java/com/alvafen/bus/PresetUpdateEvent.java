package com.alvafen.bus;

/**
 * Posted when the presets changed.
 */
public class PresetUpdateEvent {
}
