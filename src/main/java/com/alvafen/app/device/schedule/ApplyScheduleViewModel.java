package com.alvafen.app.device.schedule;

import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

/**
 * Model of the "apply schedule" screen: which items the user added to or removed from the
 * schedule. saveChanges writes the schedule to (or removes it from) the devices, stores the new
 * association in the location and pushes it to the server.
 */
@EBean
public class ApplyScheduleViewModel extends ScheduleViewModel {

    private static final String TAG = ApplyScheduleViewModel.class.getSimpleName();

    private final Set<OperableItem> addedOperableItems = Collections.newSetFromMap(new ConcurrentHashMap<OperableItem, Boolean>());
    private final Set<OperableItem> removedOperableItems = Collections.newSetFromMap(new ConcurrentHashMap<OperableItem, Boolean>());
    private int scheduleHashCode;

    public void initialize(ScheduleListViewModelContext view, int scheduleHashCode) {
        this.view = view;
        this.scheduleHashCode = scheduleHashCode;
        for (Schedule schedule : getSession().getCurrentLocation().getSchedules()) {
            if (schedule.hashCode() == scheduleHashCode) {
                setSchedule(schedule);
            }
        }
    }

    public Set<OperableItem> getAddedOperableItems() {
        return addedOperableItems;
    }

    public Set<OperableItem> getRemovedOperableItems() {
        return removedOperableItems;
    }

    @Override
    public void cleanChanges() {
        super.cleanChanges();
        addedOperableItems.clear();
        removedOperableItems.clear();
    }

    /**
     * The items the save will write to: the added and the removed ones.
     */
    public Collection<OperableItem> getTargetsToBeUpdated() {
        return Sets.union(addedOperableItems, removedOperableItems);
    }

    /**
     * True when an added item already holds another schedule on one of this schedule's days, so
     * applying this one may override it on the device.
     */
    public boolean willOverrideSchedules() {
        Schedule selected = getSelectedSchedule();
        if (selected == null) {
            return false;
        }
        for (OperableItem item : addedOperableItems) {
            for (Schedule other : item.getSchedules()) {
                if (other.equals(selected)) {
                    continue;
                }
                for (Day day : selected.getDays()) {
                    if (other.getDays().contains(day)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Records a tap on an item's row: selected adds the item to the schedule (or undoes a pending
     * removal), unselected removes it (or undoes a pending addition).
     */
    @Background(serial = "applyScheduleChanges")
    protected void updateSchedule(OperableItem operableItem, boolean selected) {
        boolean assigned = getSelectedSchedule() != null && getSelectedSchedule().getOperableItems().contains(operableItem);
        if (selected) {
            removedOperableItems.remove(operableItem);
            if (!assigned) {
                addedOperableItems.add(operableItem);
            }
        } else {
            addedOperableItems.remove(operableItem);
            if (assigned) {
                removedOperableItems.add(operableItem);
            }
        }
    }

    @Override
    @Background(serial = "applyScheduleChanges")
    public void saveChanges() {
        failedIds.clear();
        if (getSelectedSchedule() == null) {
            if (view != null) {
                view.onSchedulesUpdateCompleted(Sets.<Long>newHashSet());
            }
            return;
        }
        updateScheduleOnGateway(Sets.newHashSet(addedOperableItems), Sets.newHashSet(removedOperableItems));
    }

    /**
     * Writes the association to the devices, then stores it in the location and pushes it to the
     * server, and reports the devices that did not answer.
     */
    @Background
    protected void updateScheduleOnGateway(final Set<OperableItem> added, final Set<OperableItem> removed) {
        final Schedule schedule = getSelectedSchedule();
        AviOnLogger.d(TAG, "updateScheduleOnGateway added " + added.size() + " removed " + removed.size());
        scheduleAndScenesHelper.updateScheduleAssociationForOperableItems(schedule, Sets.newHashSet(added),
                Sets.newHashSet(removed), (response, code) -> {
                    if (response != null && response.getFailIds() != null) {
                        failedIds.addAll(response.getFailIds());
                    }
                    for (OperableItem item : added) {
                        schedule.addOperableItem(item);
                        OperableItem stored = getSession().getCurrentLocation().findOperableItem(item.getLocator());
                        if (stored != null) {
                            stored.updateSchedule(schedule);
                        }
                    }
                    for (OperableItem item : removed) {
                        schedule.removeOperableItem(item);
                        OperableItem stored = getSession().getCurrentLocation().findOperableItem(item.getLocator());
                        if (stored != null) {
                            stored.getSchedules().remove(schedule);
                        }
                    }
                    getSession().save();
                    getChangesService().associateScheduleToItems(schedule, added, removed);
                    addedOperableItems.clear();
                    removedOperableItems.clear();
                    if (view != null) {
                        view.onSchedulesUpdateCompleted(failedIds);
                    }
                });
    }
}
