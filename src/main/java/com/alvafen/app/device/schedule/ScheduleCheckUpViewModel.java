/*
 * Runs a four-step check and repair of a device's clock and schedules over BLE, records every
 * problem found as an issue on one radar event, and reports each step's outcome to the view
 * through onStepNFinish. step1 pings the device and keeps its flags. step2 uses those flags: if
 * the clock is unset it just writes the phone's date; otherwise it reads date and time, grades the
 * drift, then writes the date and pushes sunrise/sunset data. step3 counts the device's schedules,
 * resends every valid local schedule, recounts, and if the count still disagrees with the local
 * event count it deletes everything and resends. The error-list methods and step4 turn the
 * gathered issues into localized messages, and step4 or cancel closes and tracks the radar event.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.MessageResponseWrapper;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.ScheduleRangeEvent;
import com.alvafen.radar.ScheduleRepairRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class ScheduleCheckUpViewModel extends ItemViewModel<Device, ScheduleCheckUpContext> {


    /**
     * Drift below one minute passes. From one minute up to five it is CLOCK_NOT_SYNC, and five
     * minutes or more is BAD_CLOCK. For example, a drift of 180000 ms is not below 60000 but is
     * below 300000, so it gives CLOCK_NOT_SYNC.
     */
    private static final long TIME_DIFFERENCE_ACCEPTABLE_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final long TIME_DIFFERENCE_OUT_OF_SYNC_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Starts as DATE_TIME_UNSET and is replaced only by a successful ping. If step1 failed or
     * never ran, step2 therefore takes the NO_CLOCK path and only writes the date.
     */
    private PingMessageResponse.PingFlags pingFlags = PingMessageResponse.PingFlags.DATE_TIME_UNSET;
    /**
     * previousScheduleCount is the device count before resending, afterScheduleCount the device
     * count after, and localScheduleCount the count step3 compares them against.
     */
    private int previousScheduleCount = 0;
    private int afterScheduleCount = 0;
    private int localScheduleCount = 0;
    /**
     * Shared by every acknowledgement callback of a RecreateSchedulesTask run; it is reset at the
     * end of each run.
     */
    private int processedScheduleCounter = 0;
    /**
     * Passed to radarEvent.finish so a cancel reports the step reached; it starts at 1 because
     * step1 never sets it.
     */
    private int currentStep = 1;
    /**
     * Built in doAfterInit; every step, error list and cancel dereferences it, so none of them may
     * run before initialization.
     */
    private ScheduleRepairRadarEvent radarEvent;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @RootContext
    protected Context context;

    @SuppressWarnings("Convert2Lambda")
    private class RecreateSchedulesTask {

        private boolean success = true;
        private boolean outOfMemory = false;

        /**
         * Creates all the valid schedules of a device one by one and waits until every one of them has been answered.
         * If there are no schedules on a device, it won't do anything.
         *
         * For every answered schedule it calls {@link com.alvafen.app.device.schedule.ScheduleCheckUpContext#onStep3ProcessingSchedule(int, int, boolean)}
         * with the progress on the first argument and the total number of schedules on the second argument
         *
         * @param replacing whether the schedules are replacing the schedules
         * @return true if all schedules were added successfully or already existed. Otherwise step3 is finished with error
         */
        public boolean run(final boolean replacing) {
            // This lock and condition pair blocks the thread calling run until the callback for
            // the last schedule signals.
            final ReentrantLock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();

            processedScheduleCounter = 0;

            // With no valid schedules, nothing is sent, the wait is skipped and success stays
            // true.
            if (!getItem().getValidSchedules().isEmpty()) {
                // The lock is held while every schedule is sent. A callback on another thread then
                // blocks at lock.lock() until await releases the lock, so the final signal cannot
                // fire before the wait begins.
                lock.lock();
                try {
                    for (Schedule schedule : getItem().getValidSchedules()) {
                        createSchedule(schedule, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                            @Override
                            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                                // Reports progress before the code is judged, e.g. 2 of 5 for the
                                // second acknowledgement with five valid schedules.
                                view.onStep3ProcessingSchedule(++processedScheduleCounter, getItem().getValidSchedules().size(), replacing);

                                // Once any OUT_OF_MEMORY arrives, outOfMemory stays true and later
                                // codes no longer change success. DUPLICATE counts as success.
                                // Example: the codes SUCCESS, DUPLICATE, OUT_OF_MEMORY, ERROR
                                // leave success true, record MISSING and make run return true.
                                outOfMemory |= code.equals(MessageResponseCode.OUT_OF_MEMORY);

                                if (!outOfMemory) {
                                    success &= (code.isSuccess() || code.equals(MessageResponseCode.DUPLICATE));
                                }

                                lock.lock();

                                // Only the acknowledgement that brings the counter up to the
                                // number of valid schedules wakes the waiting thread.
                                if (processedScheduleCounter == getItem().getValidSchedules().size()) {
                                    condition.signal();
                                }

                                lock.unlock();
                            }
                        });
                    }

                    // Waits without a timeout until that last signal, or until the thread is
                    // interrupted.
                    condition.await();
                } catch (InterruptedException e) {
                    // Interrupted while waiting: continue with the result gathered so far
                } finally {
                    lock.unlock();
                    // The counter goes back to zero so a later run, such as the rebuild after
                    // deleteAllSchedules, counts from the start.
                    processedScheduleCounter = 0;

                    if (outOfMemory) {
                        radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.MISSING);
                    }
                }
            }

            // Failure is reported to the view here, so callers only need to carry on when the
            // result is true.
            if (!success) {
                step3FinishWithError();
            }

            return success;
        }
    }

    /**
     * Callback called in {@link #countSchedules(CountSchedulesResponse)}
     */
    private interface CountSchedulesResponse {

        /**
         * Called when the schedule count was read successfully
         *
         * @param count number of schedules in device
         */
        void onSuccess(int count);
    }

    @Override
    protected void doAfterInit() {
        super.doAfterInit();

        // The radar event is keyed by the hardware MAC address.
        radarEvent = new ScheduleRepairRadarEvent(hardwareDescriptorUtils.getMacAddress());
    }

    /**
     *
     * @return list with messages related with errors in step2.
     * Can be empty
     */
    public List<String> errorListStep2() {
        // Each issue adds one message in a fixed order; CLOCK_NOT_SET passes the device name twice
        // to the format string.
        List<String> errors = Lists.newArrayList();

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SET)) {
            errors.add(context.getString(R.string.schedule_check_step1_error, getName(), getName()));
        }

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_LOCATION)) {
            errors.add(context.getString(R.string.schedule_check_step2_error_location, getName()));
        }

        return errors;
    }

    /**
     * Step3 can only have an error in the case that the device was not written
     *
     * @return list with messages related with errors in step3.
     * Can be empty
     */
    public List<String> errorListStep3() {
        List<String> errors = Lists.newArrayList();

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.UNWRITABLE)) {
            errors.add(context.getString(R.string.schedule_check_step3_error_write, getName(), getName()));
        }

        return errors;
    }

    /**
     *
     * @return list with messages related with errors in step4.
     * Can be empty
     */
    public List<String> errorListStep4() {
        List<String> errors = Lists.newArrayList();

        // NO_CLOCK and CLOCK_UNREADABLE share one message, so it appears only once even when both
        // are set.
        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_CLOCK) || radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_UNREADABLE)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_no_clock, getName()));
        }

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.BAD_CLOCK)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_bad_clock, getName()));
        }

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SYNC)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_not_sync, getName()));
        }

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.MISSING)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_no_miss_sched, getName()));
        }

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.WRONG)) {
            errors.add(context.getString(R.string.schedule_check_step4_error_no_wrong_sched, getName()));
        }

        return errors;
    }

    /**
     *
     * @return list with messages related with the error titles in step2.
     * Can be empty
     */
    public List<String> errorTitleListStep2() {
        // Uses the same conditions in the same order as errorListStep2, so titles and messages
        // pair up by position.
        List<String> errorTitles = Lists.newArrayList();

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SET)) {
            errorTitles.add(context.getString(R.string.schedule_check_subtitle1_error));
        }

        if (radarEvent.hasIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_LOCATION)) {
            errorTitles.add(context.getString(R.string.schedule_check_subtitle2_error));
        }

        return errorTitles;
    }

    public void createSchedule(Schedule schedule, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        // Sends the single schedule as a one-entry map tied to this device. The aviId is passed
        // only for scenes, and 0 otherwise.
        Map<Schedule, List<Item>> scheduleItemsMap = Maps.newHashMap();
        scheduleItemsMap.put(schedule, Lists.<Item>newArrayList(getItem()));
        getBLEService().associateSchedule(scheduleItemsMap, messageResponseCallback, false, isScene() ? getAviId() : 0, false, null);
    }

    public void cancel() {
        // Closes the event as FAIL at whatever step was reached and then tracks it.
        radarEvent.finish(currentStep, ScheduleRepairRadarEvent.ScheduleRepairStatus.FAIL);
        trackEventExecutor.trackEvent(radarEvent);
    }

    /**
     * Counts the current schedules of the device
     *
     * @param onSuccessCallback: Must be used to do the next task that depends on the count of schedules
     */
    private void countSchedules(final CountSchedulesResponse onSuccessCallback) {

        // On failure, step3 is ended with an error and onSuccess is never called, so whatever
        // would have followed the count does not run.
        getBLEService().getScheduleQuantity(getAviId(), new MessageResponseCallback<CountMessageResponse>() {
            @Override
            public void onMessageEnd(CountMessageResponse response, MessageResponseCode responseCode) {
                if (responseCode.isSuccess()) {
                    onSuccessCallback.onSuccess(response.getCount());
                } else {
                    step3FinishWithError();
                }
            }
        });
    }

    /**
     * Notifies the view that step3 finished with error and also adds unwritable issue to radar event
     */
    private void step3FinishWithError() {
        // Both recording UNWRITABLE and calling onStep3Finish(false) happen on every step3 failure
        // path.
        radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.UNWRITABLE);
        view.onStep3Finish(false);
    }

    /**
     *
     * @param messageResponseWrapper result of reading date
     * @param messageResponseWrapper2 result of reading time
     */
    private void checkDateTime(MessageResponseWrapper<ReadDateMessageResponse> messageResponseWrapper, MessageResponseWrapper<ReadTimeMessageResponse> messageResponseWrapper2) {
        boolean dateSuccess = false;
        // The clock counts as readable only if both the date read and the time read succeeded; a
        // failure in either one gives CLOCK_UNREADABLE.
        boolean timeSuccess = messageResponseWrapper.isSuccess();
        timeSuccess &= messageResponseWrapper2.isSuccess();

        if (timeSuccess) {
            Date unifiedDate = DateUtils.get().getUnifiedDateFromMessageResponses(messageResponseWrapper.getMessageResponse(), messageResponseWrapper2.getMessageResponse());

            // Takes the absolute difference, so a device clock that is ahead is graded the same as
            // one that is behind.
            long diff = Math.abs(unifiedDate.getTime() - DateUtils.get().calendarNow().getTime().getTime());

            dateSuccess = diff < TIME_DIFFERENCE_ACCEPTABLE_MILLIS;

            if(!dateSuccess) {
                if (diff < TIME_DIFFERENCE_OUT_OF_SYNC_MILLIS) {
                    radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SYNC);
                } else {
                    radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.BAD_CLOCK);
                }
            }
        } else {
            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_UNREADABLE);
        }

        // The date is rewritten whatever the drift turned out to be, and updateDate is what
        // finishes step2.
        updateDate();
    }

    private void updateDate() {

        // Writes the phone's current time. When that succeeds and any valid schedule depends on
        // sunrise or sunset, today's sun configuration is also sent, which needs a location with a
        // coordinate.
        getBLEService().setDate(getAviId(), DateUtils.get().now(), (response, responseCode) -> {
            boolean success = responseCode.isSuccess();

            if (success) {
                boolean hasSunriseSunsetSchedule = Iterables.any(getItem().getValidSchedules(), schedule -> schedule.isSunriseSunset());

                if (hasSunriseSunsetSchedule) {
                    if (getItem().getLocation().hasCoordinate()) {
                        Location location = getItem().getLocation();
                        // Sunrise and sunset are calculated before getSunConfigurationForToday is
                        // read for the upload.
                        getLocationService().calculateSunriseSunset(location.getCoordinate());

                        // The third argument is true only for devices that do not use schedules
                        // V2. Step2's result does not wait for this upload.
                        getBLEService().insertCurrentSunriseSunset(getAviId(), location.getSunConfigurationForToday(), !getItem().usesSchedulesV2(), (sunsetChargeEncoded, responseCode1) -> {
                            // Nothing to check here about success
                        });
                    } else {
                        radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_LOCATION);
                        // A missing coordinate makes step2 report failure even though the date was
                        // written.
                        success = false;
                    }
                }
            } else {
                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CLOCK_NOT_SET);
            }

            // Called exactly once for each updateDate call, whichever branch was taken.
            view.onStep2Finish(success);
        });
    }

    /**
     *
     * @return the number of schedules in local OP device.
     */
    private int countLocalSchedule() {
        // Counts the range events that ScheduleRangeEvent.createEvents produces for each valid
        // schedule, not the schedules themselves. A schedule that expands to two events therefore
        // adds 2, and this total is what step3 compares with the device's count.
        FluentIterable<Object> schedules = FluentIterable.from(getItem().getValidSchedules())
                                            .transformAndConcat(new Function<Schedule, Iterable<?>>() {
                        @Override
                        public Iterable<?> apply(Schedule input) {
                            return ScheduleRangeEvent.createEvents(input);
                        }
                    });
        return schedules.toList()
                        .size();
    }

    public void increaseRetries() {
        // Counts a retry on the radar event; the event's own logic decides how it is used.
        radarEvent.increaseRetries();
    }

    @Background
    public void step1() {
        // The ping flags are stored only on success; a failure records CANNOT_CONNECT and keeps
        // the default flags.
        getBLEService()
                .ping(getAviId(), new MessageResponseCallback<PingMessageResponse>() {
                    @Override
                    public void onMessageEnd(PingMessageResponse response, MessageResponseCode responseCode) {
                        boolean success = responseCode.isSuccess();

                        if (!success) {
                            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.CANNOT_CONNECT);
                        } else {
                            pingFlags = response.getFlags();
                        }

                        view.onStep1Finish(success);
                    }
        });
    }

    @Background
    public void step2() {
        currentStep = 2;

        // Anything other than DATE_TIME_SET counts as a missing clock. Reading is then skipped and
        // the date is just written.
        if (!pingFlags.equals(PingMessageResponse.PingFlags.DATE_TIME_SET)) {
            radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.NO_CLOCK);
            updateDate();
        } else {
            // The date is read first and its wrapped result is carried into the time callback, so
            // checkDateTime sees both results even if the date read failed.
            getBLEService().readDate(getAviId(), new MessageResponseCallback<ReadDateMessageResponse>() {
                @Override
                public void onMessageEnd(ReadDateMessageResponse response, MessageResponseCode responseCode) {
                    final MessageResponseWrapper<ReadDateMessageResponse> messageResponseWrapper = new MessageResponseWrapper<>(response, responseCode);

                    getBLEService().readTime(getAviId(), new MessageResponseCallback<ReadTimeMessageResponse>() {
                        @Override
                        public void onMessageEnd(ReadTimeMessageResponse response, MessageResponseCode responseCode) {
                            MessageResponseWrapper<ReadTimeMessageResponse> messageResponseWrapper2 = new MessageResponseWrapper<>(response, responseCode);
                            checkDateTime(messageResponseWrapper, messageResponseWrapper2);
                        }
                    });
                }
            });
        }
    }

    @Background
    public void step3() {
        currentStep = 3;

        // Each nested callback starts only after the previous BLE reply, which keeps the step in
        // order: count, resend, recount, and if needed delete, resend and recount.
        countSchedules(new CountSchedulesResponse() {
            @Override
            public void onSuccess(int count) {
                previousScheduleCount = count;

                // When the device reports zero schedules, the view gets a 0-of-0 progress call
                // before the resend begins.
                if (previousScheduleCount == 0) {
                    view.onStep3ProcessingSchedule(0, 0, false);
                }

                boolean success;

                // run blocks this callback's thread until every schedule has been acknowledged; a
                // false result has already ended step3 with an error.
                success = new RecreateSchedulesTask().run(false);

                if (success) {
                    countSchedules(new CountSchedulesResponse() {
                        @Override
                        public void onSuccess(int countAfter) {
                            afterScheduleCount = countAfter;
                            localScheduleCount = countLocalSchedule();

                            // Example with a local count of 5: before 5 and after 5 passes
                            // cleanly, while before 3 and after 5 passes but records MISSING. Any
                            // other combination, such as before 7 and after 7, records WRONG and
                            // triggers a full rebuild.
                            if ((localScheduleCount == previousScheduleCount) && (localScheduleCount == afterScheduleCount)) {
                                view.onStep3Finish(true);
                            } else if ((localScheduleCount == afterScheduleCount) && (localScheduleCount > previousScheduleCount)) {
                                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.MISSING);
                                view.onStep3Finish(true);
                            } else {
                                radarEvent.addIssue(ScheduleRepairRadarEvent.ScheduleRepairIssue.WRONG);
                                /**
                                 * Deletes all schedules from device, adds the local schedules and verifies if the amount of schedules in the device are
                                 * now equal to the amount of scheduled in the local OP device
                                 */
                                getBLEService().deleteAllSchedules(getAviId(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                    @Override
                                    public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode responseCode) {

                                        if (responseCode.isSuccess()) {

                                            // Same 0-of-0 progress call as before the first
                                            // resend, but flagged as replacing.
                                            if (previousScheduleCount == 0) {
                                                view.onStep3ProcessingSchedule(0, 0, true);
                                            }

                                            // This run's result is true only if no schedule
                                            // failed; on false the error was already reported
                                            // inside run, so nothing more happens here.
                                            if (new RecreateSchedulesTask().run(true)) {

                                                countSchedules(new CountSchedulesResponse() {
                                                    @Override
                                                    public void onSuccess(int countAfterDelete) {
                                                        afterScheduleCount = countAfterDelete;

                                                        // Checks the new device count against the local
                                                        // count taken before the delete; any mismatch ends
                                                        // step3 with an error.
                                                        if (localScheduleCount != afterScheduleCount) {
                                                            step3FinishWithError();
                                                        } else {
                                                            view.onStep3Finish(true);
                                                        }
                                                    }
                                                });
                                            }

                                        } else {
                                            step3FinishWithError();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs synchronously and returns the step4 messages. No step4 issues gives status NO_ACTION,
     * otherwise SUCCESS, and in both cases the event is finished at step 4 and tracked.
     */
    public List<String> step4() {
        currentStep = 4;

        List<String> errors = errorListStep4();
        ScheduleRepairRadarEvent.ScheduleRepairStatus status;

        if (errors.isEmpty()) {
            status = ScheduleRepairRadarEvent.ScheduleRepairStatus.NO_ACTION;
        } else {
            status = ScheduleRepairRadarEvent.ScheduleRepairStatus.SUCCESS;
        }

        radarEvent.finish(currentStep, status);
        trackEventExecutor.trackEvent(radarEvent);
        return errors;
    }
}
