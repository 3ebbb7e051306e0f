/*
 * Holds the edit state for one schedule. initialize either copies a stored schedule of the current
 * location, found by hash code, or builds a default schedule that is switched on, and the setters
 * and presets then change that working copy. createUpdateSchedule sends the edited schedule first
 * for non-scene items and then for each scene in turn, collects the fail ids, and reports them to
 * the view. flush writes the working schedule back into the session location, records a create or
 * an update with the changes service, and saves. selectedScheduleHashCode and originalSchedule tie
 * the working copy to its stored entry, and flush resets both after every write.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.util.DateUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class ScheduleConfigViewModel extends ScheduleViewModel {

    private static String TAG = ScheduleConfigViewModel.class.getSimpleName();

    @StringRes(R.string.schedule)
    protected String scheduleString;
    /**
     * Set when initialize finds no matching schedule; flush clears it and sets wasNewSchedule, so
     * the caller can still tell that a create happened after the save.
     */
    private boolean newSchedule = false;
    private boolean wasNewSchedule = false;
    /**
     * The stored instance that initialize matched, or after flush a copy of the saved working
     * schedule; createUpdateSchedule compares its period with the working copy to decide whether
     * anything is sent.
     */
    private Schedule originalSchedule;
    /**
     * Key used by flush to find the stored entry again; flush sets it to the new
     * originalSchedule's hash, so a second save in the same session targets the entry just
     * replaced.
     */
    private int selectedScheduleHashCode = 0;

    public boolean wasNewSchedule() {
        return wasNewSchedule;
    }

    public void initialize(ScheduleListViewModelContext view, int scheduleHashCode) {
        this.view = view;
        initialize(scheduleHashCode);
    }

    public void initialize(com.alvafen.app.device.list.ScheduleListViewModelContext view, int scheduleHashCode, boolean clear) {
        this.view = view;
        // cleanChanges runs before the lookup, so it acts on the state left by any earlier
        // schedule.
        if (clear) {
            cleanChanges();
        }
        initialize(scheduleHashCode);
    }

    public void initialize(int scheduleHashCode) {
        selectedScheduleHashCode = scheduleHashCode;

        // The loop doesn't break, so if several schedules share the hash the last one wins; the
        // working schedule is a copy, so edits leave the stored object untouched until flush.
        for (Schedule schedule : getCurrentLocationCopy().getSchedules()) {
            if (schedule.hashCode() == scheduleHashCode) {
                schedule.clearStateObservers();
                setSchedule(schedule.copy());
                originalSchedule = schedule;
            }
        }

        // No stored schedule matched, so a default for the current location is built with both sun
        // modes NONE and switched on; newSchedule makes flush append it and call scheduleCreate.
        if (getSelectedSchedule() == null) {
            newSchedule = true;
            setSchedule(Schedule.createDefault(getCurrentLocation()));
            this.schedule.setSunrise(SunsetSunriseType.NONE);
            this.schedule.setSunset(SunsetSunriseType.NONE);
            getSelectedSchedule().on();
        }
    }

    @Background
    public void createUpdateSchedule() {
        // Cleared first so fail ids from an earlier run don't appear in this run's report.
        failedIds.clear();
        // Branches: no items → flush and report no failures; no original schedule → report no
        // failures without sending or flushing; same period → flush only; otherwise send, flush
        // and report the collected fail ids.
        if (!getSelectedSchedule().getOperableItems().isEmpty()) {
            if (getSelectedSchedule().isSunrise() || getSelectedSchedule().isSunset()) {
                // Each item is configured for sunrise/sunset only when the location has that data.
                if (hasSunriseSunset(true)) {
                    for (OperableItem operableItem : getSelectedSchedule().getOperableItems()) {
                        scheduleAndScenesHelper.configureSunriseSunset(operableItem, false);
                    }
                }
            }

            if (getOriginalSchedule() != null) {
                // Only a changed period is sent to the items; any other edit is just stored
                // locally by flush.
                if (!getSelectedSchedule().equalsPeriod(getOriginalSchedule())) {
                    AviOnLogger.d(TAG, "Now sending only devices and groups");
                    // The first message carries every non-scene item plus the original schedule;
                    // the scene chain starts from its callback, so scenes go out only after this
                    // message ends.
                    scheduleAndScenesHelper.createOrUpdateSchedule(getSelectedSchedule(), FluentIterable.from(getSelectedSchedule().getOperableItems()).filter(new com.google.common.base.Predicate<OperableItem>() {
                        @Override
                        public boolean apply(OperableItem input) {
                            return (!Item.Tag.SCENE.equals(input.getTypeTag())); // Remove scenes
                        }
                    }).toList(), false, 0, getOriginalSchedule(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(final AcknowledgeMessageResponse response, MessageResponseCode code) {
                            // Merges the fail ids of the device/group reply with those of the last
                            // scene reply, e.g. {3} and {5} give {3, 5}; earlier scenes' ids were
                            // already added to failedIds by processScenesSchedules.
                            MessageResponseCallback<AcknowledgeMessageResponse> sceneCallback = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                @Override
                                public void onMessageEnd(AcknowledgeMessageResponse sceneResponse, MessageResponseCode sceneCode) {
                                    AviOnLogger.d(TAG, "All sent, closing!");
                                    Set ids;
                                    if (response != null) {
                                        ids = response.getFailIds();
                                    } else {
                                        ids = Sets.newHashSet();
                                    }
                                    if (sceneResponse != null) {
                                        ids = Sets.union(ids, sceneResponse.getFailIds());
                                    }
                                    // The ids are recorded only when a view is attached.
                                    if (view != null) {
                                        lastFailedIds = ids;
                                        failedIds.addAll(ids);
                                    }
                                    // flush runs before the view is told, so the stored schedule
                                    // is already updated when onSchedulesUpdateCompleted fires.
                                    flush();
                                    view.onSchedulesUpdateCompleted(failedIds);
                                }
                            };
                            AviOnLogger.d(TAG, "Now sending only scenes (on iterable)");
                            // The chain starts with a SUCCESS acknowledgement as the previous
                            // response, so with no scenes that placeholder reaches sceneCallback
                            // as sceneResponse.
                            processScenesSchedules(
                                    FluentIterable.from(getSelectedSchedule().getOperableItems())
                                            .filter(new Predicate<OperableItem>() {
                                                @Override
                                                public boolean apply(OperableItem input) {
                                                    return (Item.Tag.SCENE.equals(input.getTypeTag()));
                                                }
                                            }).transform(new Function<OperableItem, Scene>() {
                                        @Override
                                        public Scene apply(OperableItem operableItem) {
                                            return (Scene) operableItem;
                                        }
                                    }).iterator(), sceneCallback, new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS));
                        }
                    });
                } else {
                    AviOnLogger.d(TAG, "Edited but without changes on range, days or mode");
                    flush();
                    view.onSchedulesUpdateCompleted(Sets.newHashSet());
                }
            } else {
                AviOnLogger.d(TAG, "Edited but no original schedule");
                view.onSchedulesUpdateCompleted(Sets.newHashSet());
            }
        } else {
            AviOnLogger.d(TAG, "Edited a non associated schedule");
            flush();
            view.onSchedulesUpdateCompleted(Sets.newHashSet());
        }
    }

    /**
     * Sends scenes one at a time. The next request starts only from the previous one's callback.
     * Each scene's fail ids are added to failedIds as its reply comes; the most recent scene's
     * response goes to the final callback once the iterator is empty.
     */
    private void processScenesSchedules(final Iterator<Scene> it, final MessageResponseCallback<AcknowledgeMessageResponse> callback, AcknowledgeMessageResponse previousResponse) {
        if (it.hasNext()) {
            Scene sceneToUpdateSchedule = it.next();
            AviOnLogger.d(TAG, "processScenesSchedules, sceneToUpdateSchedule: " + sceneToUpdateSchedule.getName());
            // Each scene gets the selected schedule as the only schedule to add and an empty set
            // to remove.
            scheduleAndScenesHelper.updateSchedulesAssociation(Sets.<Schedule>newHashSet(getSelectedSchedule()), Sets.<Schedule>newHashSet(), sceneToUpdateSchedule,
                    sceneToUpdateSchedule.getLocator(), true, sceneToUpdateSchedule.getAviId(), false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse completedResponse, MessageResponseCode code) {
                            if (completedResponse != null) {
                                failedIds.addAll((Set) completedResponse.getFailIds());
                            }
                            // Recursing from the reply callback keeps the sends strictly in
                            // sequence and passes this reply on, so the last one reaches the final
                            // callback.
                            processScenesSchedules(it, callback, completedResponse);
                        }
                    });
        } else {
            callback.onMessageEnd(previousResponse, MessageResponseCode.SUCCESS);
        }
    }

    private void flush() {
        // The new original is taken before the write, so later edits are compared against what is
        // stored now.
        originalSchedule = getSelectedSchedule().copy();
        if (isNewSchedule()) {
            wasNewSchedule = true;
            newSchedule = false;
            getSession().getCurrentLocation().addSchedule(getSelectedSchedule());
            getApplication().getChangesService().scheduleCreate(getSelectedSchedule());
        } else {
            for (int i = 0; i < getSession().getCurrentLocation().getSchedules().size(); i++) {
                Schedule schedule = getSession().getCurrentLocation().getSchedules().get(i);
                // Matches on the hash of a copy of each stored schedule, and doesn't stop at the
                // first match.
                if (schedule.copy().hashCode() == selectedScheduleHashCode) {
                    getSession().getCurrentLocation().getSchedules().set(i, getSelectedSchedule().copy());

                    // Each item is updated both in the working schedule's list and in the
                    // location's own item found by locator.
                    for (OperableItem operableItem : getSelectedSchedule().getOperableItems()) {
                        operableItem.updateSchedule(getSelectedSchedule());
                        getSession().getCurrentLocation().findOperableItem(operableItem.getLocator()).updateSchedule(getSelectedSchedule());
                    }
                }
            }
            getApplication().getChangesService().scheduleUpdate(getSelectedSchedule());
        }
        save();
        cleanChanges();
        selectedScheduleHashCode = (originalSchedule.hashCode());
    }

    public void clearTiming() {
        getSelectedSchedule().clearTiming();
    }

    public List<Day> getDays() {
        return getSelectedSchedule().getDays();
    }

    /**
     * A sunset END marker takes priority over a sunrise END marker; with neither, the schedule's
     * effective end time is used.
     */
    public Time getEndTime() {
        if (SunsetSunriseType.END.equals(getSelectedSchedule().getSunset()))
            return Time.SUNSET;
        else if (SunsetSunriseType.END.equals(getSelectedSchedule().getSunrise()))
            return Time.SUNRISE;
        else
            return getSelectedSchedule().getEffectiveEndTime();
    }

    public String getName() {
        return getSelectedSchedule().getName();
    }

    public String getNameLabel() {
        return getName();
    }

    /**
     * Builds "<schedule> M/D" from today's date without zero padding and adds a counter if that
     * name is taken. Example: with "Schedule 3/7" and "Schedule 3/7 (2)" stored, the exact match
     * makes the counter 1, then "(2)" gives 3, so the result is "Schedule 3/7 (3)".
     */
    public String getNewNameCandidate() {
        String month = String.valueOf(DateUtils.get().calendarNow().get(Calendar.MONTH) + 1);
        String day = String.valueOf(DateUtils.get().calendarNow().get(Calendar.DAY_OF_MONTH));

        String antiDuplicityName = scheduleString + " " + month + "/" + day;
        int maxCounter = 0;
        for (Schedule schedule : getSession().getCurrentLocation().getSchedules()) {
            // A substring match also catches names like "Schedule 3/17" for base "Schedule 3/1";
            // those have no number in parentheses, fail to parse and are skipped.
            if (schedule.getName().contains(antiDuplicityName)) {
                if (antiDuplicityName.equals(schedule.getName())) {
                    maxCounter++;
                } else {
                    try {
                        // The greedy pattern drops everything up to the last "(" and everything
                        // from the first ")" on, so "Schedule 3/7 (2)" becomes "2".
                        int value = Integer.parseInt(schedule.getName().replaceAll(".*[(]", "").replaceAll("[)].*", "").trim());
                        if (value >= maxCounter) {
                            maxCounter = value + 1;
                        }
                    } catch (Exception e) {
                        // Will not count it
                    }
                }
            }
        }

        if (maxCounter != 0) {
            antiDuplicityName += " (" + maxCounter + ")";
        }

        return antiDuplicityName;
    }

    public Schedule.OnOffMode getOnOffMode() {
        // A schedule with no mode set is treated as ONOFF.
        return getSelectedSchedule().getOnOffMode() != null ? getSelectedSchedule().getOnOffMode() : Schedule.OnOffMode.ONOFF;
    }

    public Schedule getOriginalSchedule() {
        return originalSchedule;
    }

    /**
     * A sunset START marker takes priority over a sunrise START marker; with neither, the
     * effective start time is used.
     */
    public Time getStartTime() {
        if (SunsetSunriseType.START.equals(getSelectedSchedule().getSunset()))
            return Time.SUNSET;
        else if (SunsetSunriseType.START.equals(getSelectedSchedule().getSunrise()))
            return Time.SUNRISE;
        else
            return getSelectedSchedule().getEffectiveStartTime();
    }

    /**
     * With sameDay, asks whether the location has sunrise/sunset data; otherwise true when either
     * the original (if present) or the working schedule uses any sun mode other than NONE.
     */
    public boolean hasSunriseSunset(boolean sameDay) {
        if (sameDay) {
            return getSelectedSchedule().getLocation().hasSunriseSunset();
        } else {
            return ((null != getOriginalSchedule()) &&
                    (!(SunsetSunriseType.NONE.equals(getOriginalSchedule().getSunrise())) ||
                            !(SunsetSunriseType.NONE.equals(getOriginalSchedule().getSunset())))) ||
                    (!(SunsetSunriseType.NONE.equals(getSelectedSchedule().getSunrise())) ||
                            !(SunsetSunriseType.NONE.equals(getSelectedSchedule().getSunset())));
        }
    }

    public boolean hasTiming() {
        return getSelectedSchedule().hasValidTiming();
    }

    public boolean isNewSchedule() {
        return newSchedule;
    }

    public boolean isSunConfigurationValid() {
        return getSession().getCurrentLocation().getSunConfigurationForToday() != null;
    }

    /**
     * ONOFF runs from sunrise to sunset with both sun markers set; other modes get a 15-minute
     * window starting at sunrise, with only sunrise marked START.
     */
    public void setDayPreset() {
        if (getOnOffMode().equals(Schedule.OnOffMode.ONOFF)) {
            setTiming(Time.SUNRISE, Time.SUNSET);
            getSelectedSchedule().setSunrise(SunsetSunriseType.START);
            getSelectedSchedule().setSunset(SunsetSunriseType.END);
        } else {
            // The minute is the sunrise minute plus 15, passed to the Time constructor as is.
            setTiming(Time.SUNRISE, new Time(Time.SUNRISE.getHour(), Time.SUNRISE.getMinute() + 15));
            getSelectedSchedule().setSunset(SunsetSunriseType.NONE);
            getSelectedSchedule().setSunrise(SunsetSunriseType.START);
        }
    }

    public void setDays(Collection<Day> days) {
        getSelectedSchedule().setDays(days);
    }

    public void setName(String name) {
        getSelectedSchedule().setName(name);
    }

    /**
     * ONOFF runs from sunset to sunrise; other modes get a 15-minute window starting at sunset,
     * with only sunset marked START.
     */
    public void setNightPreset() {
        if (getOnOffMode().equals(Schedule.OnOffMode.ONOFF)) {
            setTiming(Time.SUNSET, Time.SUNRISE);
            getSelectedSchedule().setSunrise(SunsetSunriseType.END);
            getSelectedSchedule().setSunset(SunsetSunriseType.START);
        } else {
            setTiming(Time.SUNSET, new Time(Time.SUNSET.getHour(), Time.SUNSET.getMinute() + 15));
            getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
            getSelectedSchedule().setSunset(SunsetSunriseType.START);
        }
    }

    public void setOnOffMode(Schedule.OnOffMode onOffMode) {
        getSelectedSchedule().setOnOffMode(onOffMode);
        // OFF mode stores -1 as the dim value.
        if (Schedule.OnOffMode.OFF.equals(onOffMode)) {
            getSelectedSchedule().setDimValue(-1L);
        }
    }

    /**
     * Both sun markers are cleared before getStartTime is read, so it returns the effective clock
     * time rather than SUNRISE or SUNSET, and the window runs 15 minutes from it.
     */
    public void setOnOffTiming() {
        getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
        getSelectedSchedule().setSunset(SunsetSunriseType.NONE);
        Time start = getStartTime();
        setTiming(new Time(start), new Time(start.getHour(), start.getMinute() + 15));
    }

    public void setRandomPreset() {
        getSelectedSchedule().setSunrise(SunsetSunriseType.NONE);
        getSelectedSchedule().setSunset(SunsetSunriseType.NONE);

        // Random evening timing on whole hours
        Random random = new Random();
        // Seeded from the clock, so each call gives a new draw.
        random.setSeed(System.currentTimeMillis());

        // start hour will be 17 to 22
        int hStart = 17 + random.nextInt(6);

        // end time will be 1 to 4 hours on top
        int hEnd = hStart + 1 + random.nextInt(4);
        // hEnd can reach 22 + 4 = 26, which wraps to 2, so the schedule ends after midnight.
        if (hEnd > 23) {
            hEnd = hEnd - 24; // Wraps past midnight
        }

        setTiming(new Time(hStart, 0), new Time(hEnd, 0));
    }

    public void setTiming(Time start, Time end) {
        getSelectedSchedule().setTiming(start, end);
    }
}
