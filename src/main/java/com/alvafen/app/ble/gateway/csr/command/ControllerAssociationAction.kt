package com.alvafen.app.ble.gateway.csr.command

/**
 * Controller association type
 *
 */
enum class ControllerAssociationAction(value: Int) {
    /**
     * No action
     */
    CONTROLLER_ASSOCIATION_ACTION_NONE(0x00),

    /**
     * The controller controls color using RGB
     */
    CONTROLLER_ASSOCIATION_ACTION_COLOR_RGB(0x01),

    /**
     * The controller control color using a single white
     */
    CONTROLLER_ASSOCIATION_ACTION_COLOR_WHITE(0x02),

    /**
     * The controller controls color using HSL
     */
    CONTROLLER_ASSOCIATION_ACTION_COLOR_HSL(0x03),

    /**
     * The controller controls color using RGBW
     */
    CONTROLLER_ASSOCIATION_ACTION_COLOR_RGBW(0x04),

    /**
     * The controller controls color using HSCCT
     */
    CONTROLLER_ASSOCIATION_ACTION_COLOR_HSCCT(0x05),

    /**
     * The controller directly controls dim level of a device
     */
    CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE(0x08),

    /**
     * The controller has fixed steps and increments dim level in said steps
     */
    CONTROLLER_ASSOCIATION_ACTION_DIM_TRIM(0x10),

    /**
     * The controller toggles the device between on with last value and off
     */
    CONTROLLER_ASSOCIATION_ACTION_DIM_LAST(0x18),

    /**
     * The controller triggers a scene
     */
    CONTROLLER_ASSOCIATION_ACTION_SCENE_TRIGGER(0x20);

    /**
     * Get the byte code value of the action
     *
     * @return The byte code value
     */
    val code: Byte = value.toByte()

    companion object {
        /**
         * Get the action by the byte code value
         *
         * @param code The byte code value to search for
         * @return The action if found, [CONTROLLER_ASSOCIATION_ACTION_NONE] otherwise
         */
        @JvmStatic
        fun fromCode(code: Int): ControllerAssociationAction {
            // Matches against code.toInt(), a signed byte. All codes here are below 0x80, so they
            // equal their Int value. Unknown codes fall back to NONE, which is also 0x00, so an
            // unknown code and code 0 give the same result.
            return values().firstOrNull { code == it.code.toInt() } ?: CONTROLLER_ASSOCIATION_ACTION_NONE
        }
    }
}
