/*
 * Holds device settings for all controller types in one flat object, and type decides which fields
 * apply. copyConfigurationFrom copies only the field group for this object's own type, so type
 * must be set before copying. motionSensitivity, isActive and duration have no storage of their
 * own: they read and write sensitivity, isOn and initialDelay. The fields marked @Expose are the
 * ones Gson's Expose filtering includes.
 */
package com.alvafen.domain

import com.google.gson.annotations.Expose

open class ControllerConfiguration {

    /**
     * A null source leaves everything unchanged. The branch is chosen by this object's type, not
     * the source's, and GENERIC copies nothing.
     */
    fun copyConfigurationFrom(configuration: ControllerConfiguration?) {
        if (configuration != null) {
            when (type) {
                ControllerConfiguration.Type.SCENE_CONTROLLER -> {
                    isPresetMode = configuration.isPresetMode
                }
                Type.ECO_SENSOR -> {
                    // isActive and duration read the source's isOn and initialDelay. ECO_SENSOR
                    // therefore copies the same stored values that CREE_BACKLIGHT and
                    // MC_WONG_SENSOR copy directly.
                    isOn = configuration.isActive
                    initialDelay = configuration.duration
                    initialDimming = configuration.initialDimming
                    cct = configuration.cct
                    standbyCCT = configuration.standbyCCT
                    standByDim = configuration.standByDim
                    standByDuration = configuration.standByDuration
                    isDuskToDawnActive = configuration.isDuskToDawnActive
                    sensitivity = configuration.sensitivity
                    photocell = configuration.photocell
                    isEvent2Active = configuration.isEvent2Active
                }
                Type.MC_WONG_SENSOR -> {
                    initialDimming = configuration.initialDimming
                    initialDelay = configuration.initialDelay
                    finalDimming = configuration.finalDimming
                    finalDelay = configuration.finalDelay
                    sensitivity = configuration.sensitivity
                    upperLimit = configuration.upperLimit
                    lowerLimit = configuration.lowerLimit
                    photocell = configuration.photocell
                    motionOperationMode = configuration.motionOperationMode
                    occupancyMode = configuration.occupancyMode
                    alsMode = configuration.alsMode
                    alsValue = configuration.alsValue
                }
                Type.CREE_BACKLIGHT -> {
                    backgroundColor = configuration.backgroundColor
                    backgroundColorIndex = configuration.backgroundColorIndex
                    intensity = configuration.intensity
                    isOn = configuration.isOn
                    isToneOn = configuration.isToneOn
                }
                Type.GENERIC -> {

                }
            }
        }
    }

    enum class Type {
        GENERIC, MC_WONG_SENSOR, ECO_SENSOR, CREE_BACKLIGHT, SCENE_CONTROLLER
    }

    @Expose
    open var isOn = true

    /**
     * Protected string map that copyConfigurationFrom never copies.
     */
    @Expose
    protected var configuration: Map<String, String> = HashMap()

    @Expose
    open var backgroundColorIndex = 0

    @Expose
    open var backgroundColor: Long = 0

    @Expose
    open var intensity = 0

    @Expose
    open var motionOperationMode = 0

    var motionSensitivity: Int
        get() = sensitivity
        set(motionSensitivity) {
            sensitivity = motionSensitivity
        }

    @Expose
    open var sensitivity = 0

    @Expose
    open var upperLimit = 0

    @Expose
    open var lowerLimit = 0

    /**
     * Alias for isOn, so setting isActive = false makes isOn false.
     */
    var isActive: Boolean
        get() = isOn
        set(isActive) {
            isOn = isActive
        }

    /**
     * Alias for initialDelay, so writing a duration of 30 sets initialDelay to 30.
     */
    var duration: Int
        get() = initialDelay
        set(duration) {
            initialDelay = duration
        }

    @Expose
    open var occupancyMode = 0

    @Expose
    open var alsMode = 0

    @Expose
    open var alsValue = 0

    @Expose
    open var isToneOn = false

    @Expose
    var cct: Int = 0

    @Expose
    var standbyCCT: Int = 0

    @Expose
    var standByDim: Int = 0

    @Expose
    var standByDuration: Int = 0

    @Expose
    var isDuskToDawnActive: Boolean = false

    @Expose
    var photocell: Int = 0

    @Expose
    var isPresetMode: Boolean = false

    @Expose
    var isEvent2Active: Boolean = false

    @Expose
    open var initialDelay = 0

    @Expose
    open var initialDimming = 0

    @Expose
    open var finalDelay = 0

    @Expose
    open var finalDimming = 0

    /**
     * Serialized with the other fields, so a restored object keeps the branch that
     * copyConfigurationFrom will take.
     */
    @Expose
    var type = Type.GENERIC
}
