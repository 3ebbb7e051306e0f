package com.alvafen.app.device.schedule;

import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Shared state of the schedule screens: the schedule being edited (a copy taken from the
 * location copy), the screen to report to, and the ids of the devices a write failed on.
 */
@EBean
public abstract class ScheduleViewModel extends ViewModel {

    protected ScheduleListViewModelContext view;
    protected Schedule schedule;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Ids of the devices the last write did not reach (filled by the save callbacks).
     */
    protected final Set<Long> failedIds = Sets.newHashSet();

    /**
     * The fail ids as the last device answer reported them (before being merged into failedIds).
     */
    protected Set<Long> lastFailedIds = Sets.newHashSet();

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public Schedule getSelectedSchedule() {
        return schedule;
    }

    /**
     * Whether the user may create or change schedules in the current location.
     */
    public boolean isSchedulingAvailable() {
        return permissionsManager.isSchedulingAvailable();
    }

    public Set<Long> getLastFailedIds() {
        return lastFailedIds;
    }

    /**
     * The name of one item the last write failed on (for the "failed on X and N more" message),
     * or an empty string.
     */
    public String getAnItemName() {
        for (Long id : failedIds) {
            Optional<Item> item = getSession().getCurrentLocation().findItem(id);
            if (item.isPresent()) {
                return item.get().getName();
            }
        }
        return "";
    }

    /**
     * Sends the schedule again to the devices the last write failed on, then reports the result
     * to the screen through onRetryScheduleComplete.
     */
    public void processFailedOperableItems() {
        final Set<OperableItem> retry = Sets.newHashSet();
        for (Long id : failedIds) {
            Optional<OperableItem> item = getSession().getCurrentLocation().findOperableItem(id);
            if (item.isPresent()) {
                retry.add(item.get());
            }
        }
        if (retry.isEmpty() || getSelectedSchedule() == null) {
            failedIds.clear();
            if (view != null) {
                view.onRetryScheduleComplete(Sets.<Long>newHashSet());
            }
            return;
        }
        scheduleAndScenesHelper.updateScheduleAssociationForOperableItems(getSelectedSchedule(), retry,
                Sets.<OperableItem>newHashSet(), (response, code) -> {
                    failedIds.clear();
                    if (response != null && response.getFailIds() != null) {
                        failedIds.addAll(response.getFailIds());
                    }
                    if (view != null) {
                        view.onRetryScheduleComplete(failedIds);
                    }
                });
    }
}
