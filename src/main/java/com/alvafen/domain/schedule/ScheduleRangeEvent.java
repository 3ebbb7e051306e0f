package com.alvafen.domain.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * One switching a schedule does in the week: on a day, at a time, switching on or off. A device
 * stores one entry per such event.
 */
public class ScheduleRangeEvent {

    private final Day day;
    private final Time time;
    private final boolean on;

    public ScheduleRangeEvent(Day day, Time time, boolean on) {
        this.day = day;
        this.time = time;
        this.on = on;
    }

    /**
     * The events of a schedule: for each of its days the switch-on at the start (unless it only
     * switches off) and the switch-off at the end (the next day when it ends after midnight), or
     * the single switch of an ON or OFF schedule.
     */
    public static Iterable<ScheduleRangeEvent> createEvents(Schedule schedule) {
        List<ScheduleRangeEvent> events = new ArrayList<>();
        if (schedule == null || !schedule.hasValidTiming()) {
            return events;
        }
        Schedule.OnOffMode mode = schedule.getOnOffMode() != null ? schedule.getOnOffMode() : Schedule.OnOffMode.ONOFF;
        for (Day day : schedule.getDays()) {
            switch (mode) {
                case ON:
                    events.add(new ScheduleRangeEvent(day, schedule.getEffectiveStartTime(), true));
                    break;
                case OFF:
                    events.add(new ScheduleRangeEvent(day, schedule.getEffectiveStartTime(), false));
                    break;
                default:
                    events.add(new ScheduleRangeEvent(day, schedule.getEffectiveStartTime(), true));
                    events.add(new ScheduleRangeEvent(schedule.isTwoDaysSchedule() ? day.next() : day,
                            schedule.getEffectiveEndTime(), false));
                    break;
            }
        }
        return events;
    }

    public Day getDay() {
        return day;
    }

    public Time getTime() {
        return time;
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public String toString() {
        return day + " " + time + (on ? " on" : " off");
    }
}
