/*
 * Guava predicate that accepts a schedule only when it is non-null and its avi id equals the id
 * given at construction, so null entries never match.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Predicate;

/**
 * Matches the schedules with the given id.
 */
public class ScheduleIdPredicate implements Predicate<Schedule> {

    private final long scheduleId;

    public ScheduleIdPredicate(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public boolean apply(Schedule input) {
        return input != null && input.getAviId() == scheduleId;
    }
}
