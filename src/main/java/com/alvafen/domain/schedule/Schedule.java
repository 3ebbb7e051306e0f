package com.alvafen.domain.schedule;

import android.content.res.Resources;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A weekly schedule of a location: on the chosen days its items are switched on at the start time
 * (to the dim value) and off at the end time, or only one of the two (see {@link OnOffMode}).
 * Either end can be tied to the sunrise or the sunset of the location instead of a fixed time.
 * The items that follow the schedule list it among their schedules, and the schedule lists them;
 * both sides are kept in step by {@link #addOperableItem} and {@link #removeOperableItem}.
 */
public class Schedule extends Entity {

    public static final long DIM_FULL = 255L;
    public static final long DIM_NONE = -1L;

    @Expose
    private String name;
    @Expose
    private List<Day> days;
    @Expose
    private Long dimValue = DIM_FULL;
    @Expose
    private OnOffMode onOffMode = OnOffMode.ONOFF;
    @Expose
    private Time start;
    @Expose
    private Time end;
    @Expose
    private SunsetSunriseType sunrise = SunsetSunriseType.NONE;
    @Expose
    private SunsetSunriseType sunset = SunsetSunriseType.NONE;

    private Location location;
    private List<OperableItem> operableItems;

    public Schedule(long id, String name, Time start, Time end) {
        super(id);
        this.name = name;
        this.start = start;
        this.end = end;
        this.days = new ArrayList<>(Day.all());
        this.operableItems = new ArrayList<>();
    }

    /**
     * A schedule of the location, with the next free id, running every day from start to end.
     */
    public Schedule(Time start, Time end, Location location) {
        this(location != null ? location.getNextScheduleId() : 1L, "Schedule", start, end);
        this.location = location;
    }

    /**
     * A new schedule of the location, from the usual sunrise to the usual sunset, every day, fully
     * on. It is not added to the location.
     */
    public static Schedule createDefault(Location location) {
        return new Schedule(new Time(Time.SUNRISE), new Time(Time.SUNSET), location);
    }

    /**
     * Fields and item list are copied; the items themselves and the location are shared.
     */
    public Schedule copy() {
        Schedule copy = new Schedule(getAviId(), name, start != null ? new Time(start) : null, end != null ? new Time(end) : null);
        copy.days = new ArrayList<>(getDays());
        copy.dimValue = dimValue;
        copy.onOffMode = onOffMode;
        copy.sunrise = sunrise;
        copy.sunset = sunset;
        copy.location = location;
        copy.operableItems = new ArrayList<>(getOperableItems());
        return copy;
    }

    // region timing

    public void setTiming(Time start, Time end) {
        this.start = start;
        this.end = end;
    }

    public void clearTiming() {
        this.start = null;
        this.end = null;
    }

    public boolean hasValidTiming() {
        Time effectiveStart = getEffectiveStartTime();
        Time effectiveEnd = getEffectiveEndTime();
        if (effectiveStart == null || effectiveEnd == null) {
            return false;
        }
        return !OnOffMode.ONOFF.equals(getOnOffMode()) || !effectiveStart.equals(effectiveEnd);
    }

    /**
     * The start time: the location's sunrise or sunset of today when the start is tied to one
     * (the usual 6:00 / 18:00 without sun data), the stored time otherwise.
     */
    public Time getEffectiveStartTime() {
        if (SunsetSunriseType.START.equals(sunrise)) {
            return sunTime(true);
        }
        if (SunsetSunriseType.START.equals(sunset)) {
            return sunTime(false);
        }
        return start;
    }

    public Time getEffectiveEndTime() {
        if (SunsetSunriseType.END.equals(sunrise)) {
            return sunTime(true);
        }
        if (SunsetSunriseType.END.equals(sunset)) {
            return sunTime(false);
        }
        return end;
    }

    private Time sunTime(boolean rise) {
        SunConfiguration configuration = location != null ? location.getSunConfigurationForToday() : null;
        if (configuration != null) {
            Time time = rise ? configuration.getSunrise() : configuration.getSunset();
            if (time != null) {
                return time;
            }
        }
        return rise ? Time.SUNRISE : Time.SUNSET;
    }

    public Time getStart() {
        return start;
    }

    public Time getEnd() {
        return end;
    }

    /**
     * True when the schedule switches on one day and off the next (the end is earlier in the day
     * than the start).
     */
    public boolean isTwoDaysSchedule() {
        Time effectiveStart = getEffectiveStartTime();
        Time effectiveEnd = getEffectiveEndTime();
        return OnOffMode.ONOFF.equals(getOnOffMode()) && effectiveStart != null && effectiveEnd != null
                && effectiveEnd.compareTo(effectiveStart) < 0;
    }

    public boolean isSunrise() {
        return sunrise != null && !SunsetSunriseType.NONE.equals(sunrise);
    }

    public boolean isSunset() {
        return sunset != null && !SunsetSunriseType.NONE.equals(sunset);
    }

    public boolean isSunriseSunset() {
        return isSunrise() || isSunset();
    }

    public SunsetSunriseType getSunrise() {
        return sunrise != null ? sunrise : SunsetSunriseType.NONE;
    }

    public void setSunrise(SunsetSunriseType sunrise) {
        this.sunrise = sunrise != null ? sunrise : SunsetSunriseType.NONE;
    }

    public SunsetSunriseType getSunset() {
        return sunset != null ? sunset : SunsetSunriseType.NONE;
    }

    public void setSunset(SunsetSunriseType sunset) {
        this.sunset = sunset != null ? sunset : SunsetSunriseType.NONE;
    }

    /**
     * Same timing, days, mode and dim value (what the devices store); name and items are not
     * compared.
     */
    public boolean equalsPeriod(Schedule other) {
        if (other == null) {
            return false;
        }
        return equal(getEffectiveStartTime(), other.getEffectiveStartTime())
                && equal(getEffectiveEndTime(), other.getEffectiveEndTime())
                && getSunrise() == other.getSunrise() && getSunset() == other.getSunset()
                && getOnOffMode() == other.getOnOffMode()
                && equal(getDimValue(), other.getDimValue())
                && new LinkedHashSet<>(getDays()).equals(new LinkedHashSet<>(other.getDays()));
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * For example "18:00 - 23:30", "Sunset - Sunrise" or "On at 07:00"; compact leaves out the
     * spaces.
     */
    public String getTimeLabel(Resources resources, boolean compact) {
        String separator = compact ? "-" : " - ";
        String startText = label(true);
        String endText = label(false);
        if (OnOffMode.ON.equals(getOnOffMode())) {
            return "On at " + startText;
        }
        if (OnOffMode.OFF.equals(getOnOffMode())) {
            return "Off at " + startText;
        }
        return startText + separator + endText;
    }

    private String label(boolean isStart) {
        SunsetSunriseType wanted = isStart ? SunsetSunriseType.START : SunsetSunriseType.END;
        if (wanted.equals(sunrise)) {
            return "Sunrise";
        }
        if (wanted.equals(sunset)) {
            return "Sunset";
        }
        Time time = isStart ? start : end;
        return time != null ? time.toString() : "--:--";
    }

    // endregion

    // region state

    /**
     * Switches on fully when the schedule had no dim value.
     */
    public void on() {
        if (dimValue == null || dimValue <= 0) {
            dimValue = DIM_FULL;
        }
        if (onOffMode == null) {
            onOffMode = OnOffMode.ONOFF;
        }
    }

    public Long getDimValue() {
        return dimValue;
    }

    public void setDimValue(long dimValue) {
        this.dimValue = dimValue;
    }

    public OnOffMode getOnOffMode() {
        return onOffMode;
    }

    public void setOnOffMode(OnOffMode onOffMode) {
        this.onOffMode = onOffMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Day> getDays() {
        if (days == null) {
            days = new ArrayList<>();
        }
        return days;
    }

    public void setDays(List<Day> days) {
        this.days = days != null ? new ArrayList<>(days) : new ArrayList<Day>();
    }

    public void setDays(Collection<Day> days) {
        this.days = days != null ? new ArrayList<>(days) : new ArrayList<Day>();
    }

    // endregion

    // region items

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The live list of the items following this schedule.
     */
    public List<OperableItem> getOperableItems() {
        if (operableItems == null) {
            operableItems = new ArrayList<>();
        }
        return operableItems;
    }

    /**
     * Links both ways: the item lists this schedule among its schedules.
     */
    public void addOperableItem(OperableItem operableItem) {
        if (operableItem == null) {
            return;
        }
        if (!getOperableItems().contains(operableItem)) {
            getOperableItems().add(operableItem);
        }
        List<Schedule> schedules = operableItem.getSchedules();
        int index = schedules.indexOf(this);
        if (index < 0) {
            schedules.add(this);
        } else {
            schedules.set(index, this);
        }
    }

    /**
     * Unlinks both ways.
     */
    public void removeOperableItem(OperableItem operableItem) {
        if (operableItem == null) {
            return;
        }
        getOperableItems().remove(operableItem);
        operableItem.getSchedules().remove(this);
    }

    /**
     * The devices reached by this schedule: its devices and the devices of its groups and scenes,
     * each once.
     */
    public Set<Device> physicalDevices() {
        Set<Device> devices = new LinkedHashSet<>();
        for (OperableItem item : getOperableItems()) {
            devices.addAll(item.physicalDevices());
        }
        return devices;
    }

    /**
     * Drops the state observers (views) of the schedule's items, so a copy holds no view.
     */
    public void clearStateObservers() {
        for (OperableItem item : getOperableItems()) {
            item.clearStateObservers();
        }
    }

    // endregion

    @Override
    public String toString() {
        return "Schedule{" + getAviId() + ", " + name + ", " + getTimeLabel(null, true) + ", " + getDays() + '}';
    }

    /**
     * What the schedule does: switch on at the start and off at the end, or only one of them at
     * the start time.
     */
    public enum OnOffMode {
        ON, OFF, ONOFF
    }
}
