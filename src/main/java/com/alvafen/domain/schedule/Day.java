package com.alvafen.domain.schedule;

import java.util.Arrays;
import java.util.List;

/**
 * Days of the week, Sunday first: the ordinal is the bit of the day in the mesh's day masks. The
 * abbreviation is the server's name of the day.
 */
public enum Day {
    SUNDAY("sun"),
    MONDAY("mon"),
    TUESDAY("tue"),
    WEDNESDAY("wed"),
    THURSDAY("thu"),
    FRIDAY("fri"),
    SATURDAY("sat");

    private final String abbreviation;

    Day(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public static List<Day> all() {
        return Arrays.asList(values());
    }

    public static List<Day> weekdays() {
        return Arrays.asList(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY);
    }

    public static List<Day> weekend() {
        return Arrays.asList(SATURDAY, SUNDAY);
    }

    /**
     * The day after this one (Saturday is followed by Sunday).
     */
    public Day next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
