/*
 * Records one schedule repair run while it happens. The caller adds issues and retries as it
 * works, then calls finish once with the step and status, which also sets the duration measured
 * from when the object was built.
 */
package com.alvafen.radar;

import com.google.common.collect.Sets;
import com.google.gson.annotations.SerializedName;

import java.util.Set;

/**
 * A run of the schedule repair on one device (by MAC address): the issues found, the retries, the
 * step reached and how it ended.
 */
public class ScheduleRepairRadarEvent extends RadarEvent {

    public enum ScheduleRepairIssue {
        MISSING, WRONG, CLOCK_NOT_SET, NO_LOCATION, UNWRITABLE, NO_CLOCK, CLOCK_UNREADABLE, BAD_CLOCK, CLOCK_NOT_SYNC, CANNOT_CONNECT
    }

    public enum ScheduleRepairStatus {
        FAIL, NO_ACTION, SUCCESS
    }

    @SerializedName("mac")
    private final String mac;

    /**
     * A linked set keeps issues in the order they were first added and ignores repeats.
     */
    @SerializedName("issues")
    private final Set<ScheduleRepairIssue> issues = Sets.newLinkedHashSet();

    @SerializedName("retries")
    private int retries = 0;

    /**
     * Stays -1, and status stays null, until finish is called.
     */
    @SerializedName("step")
    private int step = -1;

    @SerializedName("status")
    private ScheduleRepairStatus status;

    @SerializedName("started_at")
    private final long startedAt = System.currentTimeMillis();

    @SerializedName("duration_ms")
    private long durationMs;

    public ScheduleRepairRadarEvent(String mac) {
        super("schedule_repair");
        this.mac = mac;
    }

    public void addIssue(ScheduleRepairIssue issue) {
        issues.add(issue);
    }

    public boolean hasIssue(ScheduleRepairIssue issue) {
        return issues.contains(issue);
    }

    public void increaseRetries() {
        retries++;
    }

    /**
     * The duration is now minus startedAt; e.g. started at 1000 and finished at 4500 gives 3500
     * ms. Calling finish again overwrites all three fields.
     */
    public void finish(int step, ScheduleRepairStatus status) {
        this.step = step;
        this.status = status;
        this.durationMs = System.currentTimeMillis() - startedAt;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Returns the live set, so changes made through it alter the event.
     */
    public Set<ScheduleRepairIssue> getIssues() {
        return issues;
    }

    public int getRetries() {
        return retries;
    }

    public int getStep() {
        return step;
    }

    public ScheduleRepairStatus getStatus() {
        return status;
    }
}
