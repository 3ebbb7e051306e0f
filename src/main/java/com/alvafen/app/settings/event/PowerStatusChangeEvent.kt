package com.alvafen.app.settings.event

/**
 * Posted when the settings screen turned its item on ([isOn] true) or off.
 */
class PowerStatusChangeEvent(val isOn: Boolean)
