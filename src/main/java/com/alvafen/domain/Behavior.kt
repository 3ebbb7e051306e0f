/*
 * Behavior holds one schedule entry's start and end settings: week, time, operation mode, ALS
 * mode, motion-sensor mode and occupancy modes. It extends Schedule, passing up the id, name and
 * start and end times. Gson serializes the fields marked @Expose. On construction, init fills the
 * inherited days from startWeek, and setWeeks must be called again whenever startWeek changes.
 * combinedStartAlsMsMode and combinedEndAlsMsMode each fold one ALS/MS pair into a single
 * CombinedALSMSMode.
 */
package com.alvafen.domain

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.domain.schedule.Day
import com.alvafen.domain.schedule.Schedule
import com.alvafen.domain.schedule.Time
import com.google.gson.annotations.Expose

data class Behavior(
    @Expose var behaviorId: Long,
    @Expose var behaviorName: String = "Behavior",
    @Expose var controllerId: Long = 0L,
    @Expose var active: Boolean = false,
    @Expose var startWeek: Week = Week.EVERY_DAY,
    @Expose var startHourMinute: Time = Time(0, 0),
    @Expose var startOperationMode: ALSMSOpMode = ALSMSOpMode.MS,
    @Expose var startALSMode: ALSMode = ALSMode.OFF,
    @Expose var startMSMode: MotionSensorMode = MotionSensorMode.OCCUPANCY,
    @Expose var startOccupancyMode: Set<OccupancyMode> = hashSetOf(OccupancyMode.FULL_DIM_RANGE_FIX_DIM),

    @Expose var endWeek: Week = Week.EVERY_DAY,
    @Expose var endHourMinute: Time = Time(0, 0),
    @Expose var endOperationMode: ALSMSOpMode = ALSMSOpMode.MS,
    @Expose var endALSMode: ALSMode = ALSMode.OFF,
    @Expose var endMSMode: MotionSensorMode = MotionSensorMode.OCCUPANCY,
    @Expose var endOccupancyMode: Set<OccupancyMode> = hashSetOf(OccupancyMode.FULL_DIM_RANGE_FIX_DIM)
) : Schedule(behaviorId, behaviorName, startHourMinute, endHourMinute) {

    /**
     * This runs after Schedule's constructor, so days matches the startWeek passed in at
     * construction.
     */
    init {
        setWeeks()
    }

    /**
     * The pairs are checked in order and the first match wins. A pair that matches none of the
     * branches, such as OFF with DISABLED_ON, yields ALS_OFF_MS_OFF.
     */
    fun combinedAlsMsMode(alsMode: ALSMode, motionSensorMode: MotionSensorMode): CombinedALSMSMode {
        return if (ALSMode.OPEN_LOOP == alsMode && MotionSensorMode.VACANCY == motionSensorMode) {
            CombinedALSMSMode.ALS_OPEN_LOOP_MS_VACANCY_MODE
        } else if (ALSMode.OPEN_LOOP == alsMode && MotionSensorMode.OCCUPANCY == motionSensorMode) {
            CombinedALSMSMode.ALS_OPEN_LOOP_MS_OCCUPANCY_MODE
        } else if (ALSMode.CLOSED_LOOP == alsMode && MotionSensorMode.VACANCY == motionSensorMode) {
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_VACANCY_MODE
        } else if (ALSMode.CLOSED_LOOP == alsMode && MotionSensorMode.OCCUPANCY == motionSensorMode) {
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE
        } else if (ALSMode.OPEN_LOOP == alsMode && (MotionSensorMode.DISABLED_ON == motionSensorMode || MotionSensorMode.DISABLED_ON == motionSensorMode)) {
            CombinedALSMSMode.ALS_OPEN_LOOP_MS_OCCUPANCY_MODE
        } else if (ALSMode.CLOSED_LOOP == alsMode && (MotionSensorMode.DISABLED_ON == motionSensorMode || MotionSensorMode.DISABLED_ON == motionSensorMode)) {
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE
        } else if (MotionSensorMode.OCCUPANCY == motionSensorMode && ALSMode.OFF == alsMode) {
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE
        } else if (MotionSensorMode.VACANCY == motionSensorMode && ALSMode.OFF == alsMode) {
            CombinedALSMSMode.ALS_CLOSED_LOOP_MS_VACANCY_MODE
        } else {
            CombinedALSMSMode.ALS_OFF_MS_OFF
        }
    }

    fun combinedEndAlsMsMode(): CombinedALSMSMode {
        return combinedAlsMsMode(endALSMode, endMSMode)
    }

    fun combinedStartAlsMsMode(): CombinedALSMSMode {
        return combinedAlsMsMode(startALSMode, startMSMode)
    }

    override fun equals(other: Any?): Boolean {
        // The safe cast returns false for null or any non-Behavior. Equality then compares only
        // controllerId and the inherited aviId.
        val behavior = other as? Behavior ?: return false
        return controllerId == behavior.controllerId && aviId == behavior.aviId
    }

    /**
     * Each call builds a new list. The else branch leaves it empty for any Week value not listed.
     */
    fun getDaysFromWeek(week: Week): List<Day> {
        val days = arrayListOf<Day>()
        when (week) {
            Week.EVERY_DAY -> days.addAll(Day.all())
            Week.WEEKDAYS -> days.addAll(Day.weekdays())
            Week.WEEKEND -> days.addAll(Day.weekend())
            Week.MONDAY -> days.add(Day.MONDAY)
            Week.TUESDAY -> days.add(Day.TUESDAY)
            Week.WEDNESDAY -> days.add(Day.WEDNESDAY)
            Week.THURSDAY -> days.add(Day.THURSDAY)
            Week.FRIDAY -> days.add(Day.FRIDAY)
            Week.SATURDAY -> days.add(Day.SATURDAY)
            Week.SUNDAY -> days.add(Day.SUNDAY)
            else -> {}
        }
        return days
    }

    /**
     * This gives a label such as "5: <MS mode text> - <ALS mode text>", taken from the start modes
     * only.
     */
    val naming: String
        get() = "$behaviorId: ${startMSMode.mode} - ${startALSMode.mode}"

    /**
     * This replaces the inherited days using startWeek only. endWeek has no effect on days.
     */
    fun setWeeks() {
        days = getDaysFromWeek(startWeek)
    }

    /**
     * The text is formatted through the application's string resource, with arguments in this
     * order: start week description, start time, end week description, end time. It needs the
     * AviOnApplication instance to be available.
     */
    fun times(): String {
        return AviOnApplication.getInstance().getString(
            R.string.behavior_times,
            startWeek.description,
            startHourMinute.toString(),
            endWeek.description,
            endHourMinute.toString()
        )
    }

    /**
     * The hash depends only on controllerId. Behaviors that are equal share a controllerId, so
     * they also get the same hash.
     */
    override fun hashCode(): Int {
        return controllerId.hashCode() + controllerId.toInt()
    }

    /**
     * Only the constructor fields are listed; the inherited days are not included.
     */
    override fun toString(): String {
        return "Behavior(behaviorId=$behaviorId, behaviorName=$behaviorName, controllerId=$controllerId, active=$active, startWeek=$startWeek, startHourMinute=$startHourMinute, startOperationMode=$startOperationMode, startALSMode=$startALSMode, startMSMode=$startMSMode, startOccupancyMode=$startOccupancyMode, endWeek=$endWeek, endHourMinute=$endHourMinute, endOperationMode=$endOperationMode, endALSMode=$endALSMode, endMSMode=$endMSMode, endOccupancyMode=$endOccupancyMode)"
    }
}
