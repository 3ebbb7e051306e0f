package com.alvafen.domain.schedule;

/**
 * Which end of a schedule is tied to the sun: for the sunrise (or sunset) field of a schedule,
 * START means the schedule starts at sunrise (or sunset), END that it ends then, NONE neither.
 */
public enum SunsetSunriseType {
    NONE, START, END
}
