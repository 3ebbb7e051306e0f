package com.alvafen.bus

import com.alvafen.domain.ALSMode
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode

/**
 * Posted when the motion sensor mode (with its occupancy mode) or the ambient light sensor mode of
 * a controller was chosen; modeChanged tells which of them.
 */
class MSModeALSModeChangedEvent(
        val modeChanged: ModeChanged = ModeChanged.MS_MODE,
        val msMode: MotionSensorMode = MotionSensorMode.NOT_SET,
        val occupancyMode: OccupancyMode = OccupancyMode.NOT_SET,
        val alsMode: ALSMode = ALSMode.NOT_SET) {

    enum class ModeChanged {
        MS_MODE, ALS_MODE
    }
}
