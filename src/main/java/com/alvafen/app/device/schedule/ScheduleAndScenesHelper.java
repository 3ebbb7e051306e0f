/*
 * Configures schedules, scenes and sunrise/sunset tables for the current location's items over the
 * application's BLE service. Before each request it expands logical items (devices, groups,
 * scenes) into sets of physical devices. Most operations are continuation-based: a method builds a
 * map from schedule to target items, hands it to the BLE service, and in the callback either
 * recurses over an iterator of scenes, devices or members or finishes by calling the caller's
 * MessageResponseCallback. Failed device ids from the responses feed a notification step that
 * marks devices resolved or raises a schedule-checkup notification. Sun tables are pushed through
 * SunConfigurationHelper and throttled by a per-item timestamp that is saved in the session.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.SceneMemberComparator;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * AndroidAnnotations creates this bean and fills in the annotated fields below before any method
 * runs. The only mutable state kept between calls is the migration flag.
 */
@EBean
public class ScheduleAndScenesHelper {

    /**
     * Log tag for every AviOnLogger call here; it is also the fragment tag of the prompt dialogs.
     */
    private static String TAG = "ScheduleAndScenesHelper";

    @RootContext
    protected Context context;

    /**
     * Supplies the BLE service for every request and the current activity for the dialogs.
     */
    @App
    protected AviOnApplication application;

    /**
     * Receives the resolve and schedule-checkup calls made in manageNotificationsForFailedIds.
     */
    @Bean
    protected
    AviOnNotificationsCenter aviOnNotificationsCenter;

    /**
     * Performs the sun table transfer; configureSunriseSunset(Set, callback) is its only caller
     * here.
     */
    @Bean
    protected
    SunConfigurationHelper sunConfigurationHelper;

    /**
     * Source of the current location, used to re-find items by id or locator, and persisted with
     * save() after sun configuration.
     */
    @Bean
    protected AviOnSession session;

    /**
     * Written only by migrateSchedulesForOperableItem (true when it found schedules to associate)
     * and read by processMigrateScheduleForOperableItem, which passes its negation as
     * associateSchedule's first flag. Because it is instance state, every per-scene step sees the
     * value set by the latest migrateSchedulesForOperableItem call.
     */
    private boolean wasOperableItemScheduledTruncated = false;

    /**
     * Ceiling on accumulated fail ids for which migration still updates notifications. With 5 or
     * fewer failures processFailedIds runs; with 6 or more it is skipped for that step.
     */
    private static int MAX_FAILS_TO_GENERATE_NOTIFICATIONS = 5;

    /**
     * Decides whether an item's sun table is due. It is due when no timestamp is stored, when the
     * stored one is empty, or when it is past the 14400 threshold given to isTimeElapsedMinutes. A
     * true result also stamps the item with the current time at once, so a second check soon after
     * returns false even if no request has finished. The stored string must parse as a long, or
     * Long.parseLong throws.
     */
    private boolean checkIfOperableItemsNeedsSunriseSunsetConfiguration(OperableItem operableItem) {

        if (operableItem.getLastSunriseSunsetDatInMillis() == null || operableItem.getLastSunriseSunsetDatInMillis().isEmpty()
                || DateUtils.get().isTimeElapsedMinutes(new Date(Long.parseLong(operableItem.getLastSunriseSunsetDatInMillis())), 14400)) {
            AviOnLogger.d(TAG, "configureSunriseSunset for id: " + operableItem.getAviId());
            operableItem.setLastSunriseSunsetDateInMillis(DateUtils.get().getCurrentTimeInMillis());
            AviOnLogger.d(TAG, "need sun table on checkIfOperableItemsNeedsSunriseSunsetConfiguration for id: " + operableItem.getAviId());
            return true;
        }
        else
        {
            AviOnLogger.d(TAG, "NO need of sun table on checkIfOperableItemsNeedsSunriseSunsetConfiguration for id: " + operableItem.getAviId());
            return false;
        }
    }

    /**
     * Keeps only the items whose sun table is due. Because the check stamps every item it returns,
     * calling this commits the caller to configuring them.
     */
    private Set<OperableItem> getOperableItemsToApplySunriseSunsetConfiguration(Set<OperableItem> operableItems) {

        Set<OperableItem> result = Sets.newHashSet();
        for (OperableItem operableItem : operableItems) {
            // Each call may change the item's timestamp, so the order of items does not matter,
            // but each item is checked only once.
            if (checkIfOperableItemsNeedsSunriseSunsetConfiguration(operableItem))
            {
                result.add(operableItem);
            }
        }
        return result;
    }

    /**
     * Reconciles notifications for one outcome. Each id in allIds but not in failIds gets its
     * SCHEDULE_ERROR notification marked resolved, and each failed id that still maps to an item
     * joins one schedule-checkup notification. Example: allIds {1,2,3} with failIds {2} resolves 1
     * and 3 and reports the device for 2. Callers that pass an empty allIds only report failures
     * and resolve nothing.
     */
    private void manageNotificationsForFailedIds(Set<Long> allIds, Set<Long> failIds) {

        // Resolve OK
        Set<Long> difference = Sets.difference(allIds, failIds);
        for (Long id : difference) {
            AviOnLogger.i(TAG, "manageNotificationsForFailedIds ok Id " + id);
            aviOnNotificationsCenter.updateLocalNotificationToResolved(AviOnLocalNotificationCode.SCHEDULE_ERROR, id,
                    AviOnLocalNotificationTargetItemType.DEVICE, AviOnLocalNotificationActionType.SCHEDULE_REPAIR);
        }

        // Generate new Notifications for problems
        List<Device> errorDevicesList = Lists.newArrayList();
        for (Long id : failIds) {
            AviOnLogger.i(TAG, "manageNotificationsForFailedIds failed Id " + id);
            // The id lookup returns a Guava Optional; ids no longer in the location are left out
            // of the report.
            Optional<OperableItem> operableItem = session.getCurrentLocation().findOperableItem(id);
            if (operableItem.isPresent()) {
                // The found item is cast to Device, so failed ids are expected to name devices,
                // not groups or scenes.
                Device device = (Device) operableItem.get();
                errorDevicesList.add(device);
            }
        }
        // Called with the list even when it is empty, for example when none of the failed ids is
        // found.
        aviOnNotificationsCenter.createScheduleCheckupLocalNotification(errorDevicesList);
    }

    /**
     * Builds the removal map, one entry per schedule, from the candidate items that pass two
     * filters, then sends one removeSchedule request. With processSchedulesV2 only items that use
     * schedules v2 are kept. With completeDeletionRequested, an item that still reports
     * hasSchedule for that schedule is left out, so it keeps a schedule it gets through another
     * path. Example: device A (v2) and device B (not v2) with processSchedulesV2 true lists only
     * A. A schedule left with no items is not put in the map.
     */
    private void processDeletedSchedules(Set<Schedule> allSchedulesInLocation, Set<OperableItem> devicesToProcess, boolean processSchedulesV2,
                                         boolean completeDeletionRequested, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
        for (Schedule schedule : allSchedulesInLocation) {
            List<Item> operableItemList = Lists.newArrayList();
            for (OperableItem operableItem : devicesToProcess) {
                if ((!processSchedulesV2 || (processSchedulesV2 && operableItem.usesSchedulesV2())) && (!completeDeletionRequested || !operableItem.hasSchedule(schedule))
                        ) {
                    operableItemList.add(operableItem);
                }
            }
            if (!operableItemList.isEmpty()) {
                scheduleList.put(schedule, operableItemList);
            }
        }
        AviOnLogger.i(TAG, "deletedSchedules filtered size: " + scheduleList.size());
        if (!scheduleList.isEmpty())
        {
            // Removal failures only raise notifications (the universe is empty); the raw response
            // and code then go to the caller.
            application.getBLEService().removeSchedule(scheduleList, (scheduleAddResponse, scheduleAddCode) -> {
                processFailedIds(scheduleAddResponse.getFailIds(), Sets.newHashSet());
                callback.onMessageEnd(scheduleAddResponse, scheduleAddCode);
            });
        }
        else
        {
            // With nothing to remove the caller gets SUCCESS and a null response, so callbacks
            // here must accept null.
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Uses the item's physical devices as the universe. Devices of a scene or group that did not
     * fail get their schedule error resolved, and the failed ones are reported.
     */
    private void processFailedIds(AcknowledgeMessageResponse response, OperableItem operableItem) {

        // New list of all aviIds (one scene - multiple device ids)
        Set<Long> idList = new HashSet<>(Collections2.transform(operableItem.physicalDevices(), Device::getAviId));

        processFailedIds(response.getFailIds(), idList);
    }

    /**
     * Walks the scenes one at a time: each step sends the current scene's schedules, then recurses
     * from the BLE callback, so requests never overlap. previousResponse gathers every fail id
     * across the steps and must be non-null. When the iterator is null or exhausted, all items'
     * sun tables are refreshed and the caller gets the gathered response with the last request's
     * code.
     */
    private void processMigrateSchedule(final MessageResponseCallback<AcknowledgeMessageResponse> callback, Iterator<Scene> sceneIterator,
                                        AcknowledgeMessageResponse previousResponse, MessageResponseCode previousResponseCode) {

        if (sceneIterator == null || !sceneIterator.hasNext()) {

            // Runs before the callback, but its sun requests finish asynchronously and are not
            // awaited.
            configureSunsetSunriseAllOperableItems();

            callback.onMessageEnd(previousResponse, previousResponseCode);
        }
        else {
            Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
            final Scene scene = sceneIterator.next();
            AviOnLogger.i(TAG, "processMigrateSchedule scene " + scene.getIdentifier());

            if (scene.getSchedules() != null) {
                for (Schedule schedule : scene.getSchedules()) {
                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                        // Each schedule of the scene targets the scene's own physical v2 devices.
                        // The schedule's item list is only checked for being non-empty.
                        scheduleList.put(schedule, Lists.newArrayList(filterUniqueOperableItemInScene(scene)));
                    }
                }
            }

            application.getBLEService().associateSchedule(scheduleList, (scheduleAddResponse, scheduleAddCode) -> {
                // The limit is checked against the failures gathered before this scene's fail ids
                // are added.
                if (previousResponse.getFailIds().size() <= MAX_FAILS_TO_GENERATE_NOTIFICATIONS)
                    processFailedIds(scheduleAddResponse, scene);

                previousResponse.getFailIds().addAll(scheduleAddResponse.getFailIds());
                processMigrateSchedule(callback, sceneIterator, previousResponse, scheduleAddCode);
            }, true, scene.getAviId(), false, null);
        }
    }

    /**
     * Per-item counterpart of processMigrateSchedule: it writes each scene's schedules to just
     * this item's physical devices and adds the fail ids into previousResponse. At the end it
     * configures the item's sun table, merges those fail ids and updates notifications with the
     * item's physical devices as the universe. The caller then gets FAIL if any fail id was
     * collected along the way, or SUCCESS otherwise. The codes of the intermediate steps are not
     * used.
     */
    private void processMigrateScheduleForOperableItem(final OperableItem operableItem, final MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                                       Iterator<Scene> sceneIterator, AcknowledgeMessageResponse previousResponse, MessageResponseCode previousResponseCode) {

        if (sceneIterator == null || !sceneIterator.hasNext()) {
            configureSunsetSunriseForOneOperableItemForMigrate(operableItem, (sunResponse, sunConfigStatus) -> {
                previousResponse.getFailIds().addAll(sunResponse.getFailIds());
                processFailedIds(previousResponse, operableItem);
                if (previousResponse.getFailIds().size() > 0)
                    callback.onMessageEnd(previousResponse, MessageResponseCode.FAIL);
                else
                    callback.onMessageEnd(previousResponse, MessageResponseCode.SUCCESS);
            });
        }
        else {
            final Scene scene = sceneIterator.next();
            AviOnLogger.i(TAG, "processMigrateScheduleForOperableItem " + operableItem.getIdentifier() + " scene id: " + scene.getAviId());

            Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
            if (scene.getSchedules() != null) {
                for (Schedule schedule : scene.getSchedules()) {
                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                        // filterUniqueDevices on a one-element list keeps a device as it is and
                        // expands a group or scene to its v2 devices.
                        scheduleList.put(schedule, Lists.newArrayList(filterUniqueDevices(Lists.newArrayList(operableItem))));
                    }
                }
            }

            // The flag comes from the shared field: it is true only when
            // migrateSchedulesForOperableItem found nothing to associate and took the delete-all
            // path.
            application.getBLEService().associateSchedule(scheduleList, (scheduleAddResponse, scheduleAddCode) -> {
                previousResponse.getFailIds().addAll(scheduleAddResponse.getFailIds());
                processMigrateScheduleForOperableItem(operableItem, callback, sceneIterator, previousResponse, scheduleAddCode);

            }, !wasOperableItemScheduledTruncated, scene.getAviId(), false, null);
        }
    }

    /**
     * Associates one schedule with each scene's physical v2 devices, scene by scene, passing that
     * scene's aviId. Fail ids flow forward: each new response receives the previous response's
     * ids, so the last one holds the union. If the iterator is null or empty on the first call,
     * the caller gets back the same response and code it passed in.
     */
    private void processScheduleForScenes(final Schedule schedule, Iterator<Scene> sceneIterator,
                                          final MessageResponseCallback<AcknowledgeMessageResponse> callback, final AcknowledgeMessageResponse previousResponse, final MessageResponseCode previousResponseCode) {

        if (sceneIterator == null || !sceneIterator.hasNext()) {
            callback.onMessageEnd(previousResponse, previousResponseCode);
        }
        else {
            final Scene scene = sceneIterator.next();
            AviOnLogger.i(TAG, "processScheduleForScenes scene id: " + scene.getAviId());

            Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
            scheduleList.put(schedule, Lists.newArrayList(filterUniqueOperableItemInScene(scene)));

            application.getBLEService().associateSchedule(scheduleList, (scheduleAddResponse, scheduleAddCode) -> {

                // A null response skips both the notification step and the merge, and is passed on
                // as the next previousResponse.
                if (scheduleAddResponse != null) {
                    // The notifications for each scene use that scene's physical devices as the
                    // universe.
                    processFailedIds(scheduleAddResponse, scene);
                    scheduleAddResponse.getFailIds().addAll(previousResponse.getFailIds());
                }

                processScheduleForScenes(schedule, sceneIterator, callback, scheduleAddResponse, scheduleAddCode);

            }, false, scene.getAviId(), false, null);
        }
    }

    /**
     * Continuation of updateScheduleAssociationForOperableItems. Removal always runs first, so
     * devices are cleared before any re-association. Additions then go out with scene id 0. After
     * that, every scene among addedOperableItems, including scenes the caller added back, is
     * written through processScheduleForScenes, seeded with the add response. The final callback
     * reports SUCCESS when the last response is null or has no fail ids, and FAIL otherwise.
     */
    private void updateScheduleAssociation(final Schedule schedule, final Set<OperableItem> addedOperableItems, final MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                           Map<Schedule, List<Item>> scheduleListToAssociate, Map<Schedule, List<Item>> scheduleListToDelete) {

        application.getBLEService().removeSchedule(scheduleListToDelete, (scheduleRemoveResponse, scheduleRemoveCode) -> {
            AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems removeSchedule BLE finished: code " + scheduleRemoveCode.name());
            // With no added items the association request is skipped entirely, even if the map was
            // built.
            if (!addedOperableItems.isEmpty()) {
                application.getBLEService().associateSchedule(scheduleListToAssociate, (scheduleAddResponse, scheduleAddCode) -> {
                    AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems associateSchedule BLE finished: code " + scheduleAddCode.name());

                    // if it failed, update all the failed ids
                    if (scheduleAddResponse != null) {
                        Set<Long> allFailIds = Sets.union(scheduleAddResponse.getFailIds(), scheduleRemoveResponse.getFailIds());
                        // if the result of adding the schedule is a saved duplicate, not add its id to the totalIds
                        // if it also contains remove fail ids, add the remover remove fail ids to the total list
                        if (MessageResponseCode.DUPLICATE.equals(scheduleAddCode) && scheduleAddResponse.getFailIds().size() == 1) {
                            allFailIds = scheduleRemoveResponse.getFailIds();
                            scheduleAddResponse.getFailIds().clear();
                        }
                        processFailedIds(allFailIds, Sets.newHashSet());
                    }

                    // Scenes are picked out by tag. An empty set makes processScheduleForScenes
                    // hand back the add response at once.
                    Set<Scene> sceneList = Sets.newHashSet();
                    for (OperableItem operableItem : addedOperableItems) {
                        if (Item.Tag.SCENE.equals(operableItem.getTypeTag()))
                            sceneList.add((Scene) operableItem);
                    }

                    processScheduleForScenes(schedule, sceneList.iterator(), (scheduleSceneResponse, scheduleSceneCode) -> {
                        // Merges only when both earlier responses exist. Because the fail ids form
                        // a Set, ids already merged by processScheduleForScenes are not counted
                        // twice.
                        if (scheduleAddResponse != null && scheduleRemoveResponse != null) {
                            scheduleSceneResponse.getFailIds().addAll(scheduleAddResponse.getFailIds());
                            scheduleSceneResponse.getFailIds().addAll(scheduleRemoveResponse.getFailIds());
                        }
                        callback.onMessageEnd(scheduleSceneResponse, scheduleSceneResponse == null || scheduleSceneResponse.getFailIds().isEmpty() ? MessageResponseCode.SUCCESS : MessageResponseCode.FAIL);
                    }, scheduleAddResponse, scheduleAddCode);

                }, false, 0, false, null);
            }
            else {
                //only remove
                if (scheduleRemoveResponse != null) {
                    // With no additions, only the removal failures are reported and the removal
                    // result goes straight to the caller.
                    processFailedIds(scheduleRemoveResponse.getFailIds(), Sets.newHashSet());
                }
                callback.onMessageEnd(scheduleRemoveResponse, scheduleRemoveCode);
            }
        });
    }

    /**
     * Sends one member of a scene: a copy of the scene has its member list emptied and refilled
     * with sceneMember alone, so the request carries only that member. A null member does nothing
     * and is reported as SUCCESS with a null response.
     */
    public void addSceneMember(Scene scene, SceneMember sceneMember,
                               final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        if (sceneMember != null) {
            Scene sceneCopy = scene.copyScene();
            sceneCopy.getMembers().clear();
            sceneCopy.addMember(sceneMember);
            application.getBLEService().addScene(sceneCopy, callback);
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Sends a scene's members as one entry per device, with groups expanded through
     * getUniqueScenePhysicalDevicesAsMembers. With addAll every expanded member is sent; otherwise
     * only the members flagged as modified. Each member that is sent first has its operations
     * rebuilt from its state. If no member qualifies, addScene is still called with an empty
     * member list. A scene with no members ends with SUCCESS and a null response.
     */
    public void addSceneMembers(boolean addAll, Scene scene, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        if (!scene.getMembers().isEmpty()) {
            Scene sceneCopy = scene.copyScene();

            List<SceneMember> members = getUniqueScenePhysicalDevicesAsMembers(sceneCopy.getMembers());

            sceneCopy.getMembers().clear();
            for (SceneMember member : members) {
                if (addAll || member.isModifiedState()) {
                    member.setOperationsFromState();
                    sceneCopy.addMember(member);
                }
            }
            application.getBLEService().addScene(sceneCopy, callback);
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Entry point for a single item. forceIgnoreTime skips the due check along with its timestamp
     * side effect; otherwise the throttle decides. The request's result is discarded through an
     * empty callback, but the set-based overload still stamps the item and saves on completion.
     */
    public void configureSunriseSunset(OperableItem operableItem, boolean forceIgnoreTime) {

        // Short-circuit order matters: with forceIgnoreTime the check never runs, so the timestamp
        // is not touched before the request.
        if (forceIgnoreTime || checkIfOperableItemsNeedsSunriseSunsetConfiguration(operableItem)) {
            AviOnLogger.d(TAG, "configureSunriseSunset for id: " + operableItem.getAviId());
            configureSunriseSunset(Sets.newHashSet(operableItem),
                    new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode messageResponseCode) {
                            // do nothing. lets the method to process the async task.
                        }
                    });
        }
        else
            AviOnLogger.d(TAG, "no need to configureSunriseSunset for id: " + operableItem.getAviId());
    }

    /**
     * Forces a sun table push for each item in the current location that holds a sunrise/sunset
     * schedule. The pushes are started without waiting for one another.
     */
    public void configureSunsetSunriseAllOperableItems() {

        AviOnLogger.i(TAG, "configureSunsetSunriseAllOperableItems");

        for (OperableItem operableItem : session.getCurrentLocation().getOperableItems()) {
            if (operableItem.getSchedules() != null) {
                for (Schedule schedule : operableItem.getSchedules()) {
                    if (schedule.isSunriseSunset()) {
                        // An empty timestamp makes any later due check treat the item as never
                        // configured until the push completes and stamps it.
                        operableItem.setLastSunriseSunsetDateInMillis("");
                        configureSunriseSunset(operableItem, true);
                    }
                }
            }
        }
    }

    /**
     * Decides whether migration must push a sun table for one item by gathering every schedule
     * that reaches it. These are its own schedules, plus a group's scenes' schedules, plus a
     * device's groups' schedules and those groups' scenes' schedules. If any is sunrise/sunset,
     * the table goes to the item's physical devices (a plain device is kept as it is). Otherwise a
     * new SUCCESS response is returned at once, so on that path callers get a non-null response.
     */
    public void configureSunsetSunriseForOneOperableItemForMigrate(OperableItem operableItem, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "configureSunsetSunriseForOneOperableItem " + operableItem.getIdentifier());

        Set<Schedule> scheduleSet = Sets.newHashSet(operableItem.getSchedules());
        if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
            for (Scene scene : operableItem.getScenes()) {
                scheduleSet.addAll(scene.getSchedules());
            }
        }
        else if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
            Device device = (Device) operableItem;
            for (Group group : device.getGroups()) {
                scheduleSet.addAll(group.getSchedules());
                for (Scene scene : group.getScenes()) {
                    scheduleSet.addAll(scene.getSchedules());
                }
            }
        }

        boolean hasSunSchedule = false;
        for (Schedule schedule : scheduleSet) {
            if (schedule.isSunriseSunset()) {
                hasSunSchedule = true;
                break;
            }
        }
        if (hasSunSchedule) {
            configureSunriseSunset(filterUniqueDevices(Lists.newArrayList(operableItem)), callback);
        }
        else {
            AcknowledgeMessageResponse response = new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS);
            callback.onMessageEnd(response, response.getCode());
        }
    }

    /**
     * Writes one schedule to the physical devices behind operableItemList in a single
     * associateSchedule call, passing sceneId, isUpdate and updatedSchedule through unchanged. A
     * null response skips notifications. Failures are reported with an empty universe, so nothing
     * is marked resolved here.
     */
    public void createOrUpdateSchedule(Schedule newSchedule, List<OperableItem> operableItemList, boolean isUpdate, int sceneId,
                                       Schedule updatedSchedule, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "createOrUpdateSchedule, schedule id: " + newSchedule.getAviId() + " items size: " + operableItemList.size());
        Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
        scheduleList.put(newSchedule, Lists.newArrayList(filterUniqueDevices(operableItemList)));

        application.getBLEService().associateSchedule(scheduleList, (response, messageResponseCode) -> {
            if (response != null) {
                processFailedIds(response.getFailIds(), Sets.newHashSet());
            }
            callback.onMessageEnd(response, messageResponseCode);
        }, false, sceneId, isUpdate, updatedSchedule);
    }

    /**
     * Removes scene members from devices, after expanding the members to one entry per device.
     * Without deleteAll, only members that the scene does not hold are removed over BLE. The whole
     * scene is then re-sent with addSceneMembers(true, ...), which rewrites the members that
     * remain. With deleteAll every expanded member is removed, and the caller gets SUCCESS with a
     * null response whatever the removal returned.
     */
    public void deleteSceneMembers(Scene scene, List<SceneMember> members, boolean deleteAll,
                                   final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        if (!members.isEmpty()) {
            Set<SceneMember> newAddedMembersToRemove = Sets.newHashSet();
            Set<SceneMember> oldMembersToRemove = Sets.newHashSet();

            List<SceneMember> members_copy = getUniqueScenePhysicalDevicesAsMembers(members);

            if (!deleteAll) {
                for (SceneMember member : members_copy) {
                    // getMember returns null when the scene holds no member for that item.
                    SceneMember sceneMember = scene.getMember(member.getOperableItem());
                    if (sceneMember == null)
                        newAddedMembersToRemove.add(member);
                    else
                        oldMembersToRemove.add(sceneMember);
                }
            }
            else
                newAddedMembersToRemove.addAll(members_copy);

            application.getBLEService().removeScene(scene.getAviId(), Lists.newArrayList(newAddedMembersToRemove), (response, messageResponseCode) -> {
                if (!deleteAll) {
                    addSceneMembers(true, scene, callback);
                }
                else
                    callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
            });
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes one schedule from the physical devices behind operableItemList. An empty list, or
     * one that expands to no devices (for example a group whose devices all lack v2 support), ends
     * at once with SUCCESS and a null response.
     */
    public void deleteSchedules(Schedule schedule, List<OperableItem> operableItemList,
                                final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "deleteSchedules, schedule id: " + schedule.getAviId() + " items size: " + operableItemList.size());
        if (!operableItemList.isEmpty() && !filterUniqueDevices(operableItemList).isEmpty()) {
            Map<Schedule, List<Item>> scheduleListToDelete = Maps.newHashMap();
            // The expansion runs again here; the first result served only the emptiness check.
            scheduleListToDelete.put(schedule, Lists.newArrayList(filterUniqueDevices(operableItemList)));

            application.getBLEService().removeSchedule(scheduleListToDelete, (response, messageResponseCode) -> {
                if (response != null) {
                    processFailedIds(response.getFailIds(), Sets.newHashSet());
                }
                callback.onMessageEnd(response, messageResponseCode);
            });
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Expands logical items into a set of physical devices. A device item is kept whatever its
     * schedule version. Devices reached through a group, or through a scene's device and group
     * members, are kept only if they use schedules v2. Any item that is neither a device nor a
     * group is cast to Scene. Example: [D1 (not v2), group {D2 v2, D3 not v2}] gives {D1, D2}. The
     * HashSet drops duplicates, such as a device listed directly and also inside a group.
     */
    public Set<OperableItem> filterUniqueDevices(List<OperableItem> uniqueFilteredDevices) {

        Set<OperableItem> operableItemSet = Sets.newHashSet();
        for (OperableItem operableItem : uniqueFilteredDevices) {
            if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                operableItemSet.add((Device) operableItem);
            }
            else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                Group group = (Group) operableItem;
                for (Device device : group.getDevices()) {
                    if (device.usesSchedulesV2())
                        operableItemSet.add(device);
                }
            }
            else {
                // Every tag other than device and group reaches this cast, so such items must be
                // scenes.
                Scene scene = (Scene) operableItem;
                for (SceneMember sceneMember : scene.getMembers()) {
                    if (Item.Tag.DEVICE.equals(sceneMember.getOperableItem().getTypeTag())) {
                        Device device = (Device) sceneMember.getOperableItem();
                        if (device.usesSchedulesV2())
                            operableItemSet.add(device);
                    }
                    else if (Item.Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag())) {
                        Group group = (Group) sceneMember.getOperableItem();
                        for (Device device : group.getDevices()) {
                            if (device.usesSchedulesV2())
                                operableItemSet.add(device);
                        }
                    }
                }
            }
        }
        return operableItemSet;
    }

    /**
     * Same expansion as filterUniqueDevices for devices and groups, but every other item, such as
     * a scene, is dropped. Used where scenes are written separately under their own scene id.
     */
    public Set<OperableItem> filterUniqueDevicesWithoutScenes(List<OperableItem> uniqueFilteredDevices) {

        Set<OperableItem> operableItemSet = Sets.newHashSet();
        for (OperableItem operableItem : uniqueFilteredDevices) {
            if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                operableItemSet.add((Device) operableItem);
            }
            else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                Group group = (Group) operableItem;
                for (Device device : group.getDevices()) {
                    if (device.usesSchedulesV2())
                        operableItemSet.add(device);
                }
            }
        }
        return operableItemSet;
    }

    /**
     * Expands one scene's members into its physical v2 devices; the argument must be a Scene or
     * the cast throws. Only device and group members count. A device member without v2 support is
     * left out, unlike a device passed directly to filterUniqueDevices.
     */
    public Set<OperableItem> filterUniqueOperableItemInScene(OperableItem scene) {

        Set<OperableItem> operableItemSet = Sets.newHashSet();
        Scene newScene = (Scene) scene;
        for (SceneMember sceneMember : newScene.getMembers()) {
            if (Item.Tag.DEVICE.equals(sceneMember.getOperableItem().getTypeTag())) {
                Device device = (Device) sceneMember.getOperableItem();
                if (device.usesSchedulesV2())
                    operableItemSet.add(device);
            }
            else if (Item.Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag())) {
                Group group = (Group) sceneMember.getOperableItem();
                for (Device device : group.getDevices()) {
                    if (device.usesSchedulesV2())
                        operableItemSet.add(device);
                }
            }
        }
        return operableItemSet;
    }

    /**
     * Turns scene members into one member per physical device. The list is sorted with
     * SceneMemberComparator first, so that order decides which entry wins when two members resolve
     * to an equal SceneMember. A group member has its operations rebuilt from its state, and each
     * of its devices then gets a new member with those operations and the group's modified flag.
     * The returned list follows the HashSet's order, not the sorted order.
     */
    public List<SceneMember> getUniqueScenePhysicalDevicesAsMembers(List<SceneMember> uniqueDevicesList) {

        List<SceneMember> members_copy = FluentIterable.from(uniqueDevicesList).toSortedList(new SceneMemberComparator());
        Set<SceneMember> membersSet = Sets.newHashSet();
        for (SceneMember sceneMember : members_copy) {
            if (Item.Tag.DEVICE.equals(sceneMember.getOperableItem().getTypeTag())) {
                // HashSet.add keeps an existing equal element, so removing it first lets the later
                // member in sorted order replace the earlier one.
                membersSet.remove(sceneMember);
                membersSet.add(sceneMember);
            }
            else if (Item.Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag())) {
                Group group = (Group) sceneMember.getOperableItem();
                for (Device device : group.getDevices()) {
                    sceneMember.setOperationsFromState();
                    SceneMember physicalMember = new SceneMember(device, sceneMember.getOperations());
                    // The group's modified flag carries over, so addSceneMembers(false, ...) sends
                    // the devices of a modified group.
                    physicalMember.setModifiedState(sceneMember.isModifiedState());
                    membersSet.remove(physicalMember);
                    membersSet.add(physicalMember);
                }
            }
        }
        List<SceneMember> memberList = Lists.newArrayList();
        memberList.addAll(membersSet);
        return memberList;
    }

    /**
     * A sun schedule needs sunrise/sunset data on the schedule's location; this only forwards that
     * check.
     */
    public boolean hasValidSunConfiguration(Schedule newSchedule) {

        return newSchedule.getLocation().hasSunriseSunset();
    }

    public boolean isSunsetOrSunrise(Schedule schedule) {

        return schedule.isSunrise() || schedule.isSunset();
    }

    /**
     * Rewrites every schedule of the current location in two phases. First, one associateSchedule
     * call (first flag true, scene id 0) covers each schedule's direct devices and groups, with
     * scenes dropped. Then, in its callback, the scenes named by any schedule are handed to
     * processMigrateSchedule. That writes each scene's schedules under the scene's id and finishes
     * with a sun refresh. Without a current location the caller gets FAIL and a null response.
     */
    public void migrateAllSchedules(MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "migrateAllSchedules");

        Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
        if (session.getCurrentLocation() != null) {
            for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                    scheduleList.put(schedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(schedule.getOperableItems())));
                }
            }

            application.getBLEService().associateSchedule(scheduleList, (response, messageResponseCode) -> {

                // make a list of all scenes used by the location's schedules
                List<Scene> sceneList = new ArrayList<>();
                if (session.getCurrentLocation() != null) {
                    for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                        if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                            for (OperableItem operableItem : schedule.getOperableItems()) {
                                if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                                    Scene scene = (Scene) operableItem;
                                    sceneList.add(scene);
                                }
                            }
                        }
                    }
                }

                // make a list of all device ids used by the location's schedules
                Set<Long> totalIds = Sets.newHashSet();
                for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
                    if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                        for (OperableItem operableItem : filterUniqueDevicesWithoutScenes(schedule.getOperableItems())) {
                            totalIds.add(operableItem.getAviId());
                        }
                    }
                }

                // Notifications are skipped when more than five ids failed; the fail ids still
                // travel on in the response.
                if (response.getFailIds().size() <= MAX_FAILS_TO_GENERATE_NOTIFICATIONS)
                    processFailedIds(response.getFailIds(), totalIds);

                // iterate through the sceneList for every scene
                processMigrateSchedule(callback, sceneList.iterator(), response, messageResponseCode);
            }, true, 0, false, null);
        }
        else
            callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Writes a controller's behaviors to the controller itself in one associateSchedule call. The
     * raw Map lets Behavior keys go through the same call that takes schedules, each mapped to a
     * one-element list holding the controller. The looked-up item is cast to Controller, so itemId
     * must name a controller in the current location.
     */
    public void migrateBehaviorsForControllerItem(final long itemId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "migrateBehaviorsForControllerItem " + itemId);

        Controller controller = (Controller) session.getCurrentLocation().getItem(Item.Tag.CONTROLLER, itemId);
        Set<Behavior> behaviors = Sets.newHashSet(controller.getBehaviors());
        // every behavior is written to the controller itself
        Map behaviorControllerMap = Maps.newHashMap();
        for (Behavior behavior : behaviors) {
            behaviorControllerMap.put(behavior, Lists.newArrayList(new Item[]{controller}));
        }
        AviOnLogger.i(TAG, "total behaviors to write: " + behaviors.size() + " map size: " + behaviorControllerMap.size());
        application.getBLEService().associateSchedule(behaviorControllerMap, callback, true, 0, false, null);
    }

    /**
     * Writes each schedule that a device holds directly to that device alone, in one
     * associateSchedule call with the first flag set. Only device locators are acted on.
     */
    public void migrateDeviceSchedules(ItemLocator itemLocator, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        if (itemLocator.getTag().equals(Item.Tag.DEVICE)) {
            AviOnLogger.i(TAG, "migrateDeviceSchedules");
            // The locator overload of findOperableItem returns the item itself, which is cast to
            // Device.
            Device device = (Device) session.getCurrentLocation().findOperableItem(itemLocator);
            Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
            for (Schedule schedule : device.getSchedules()) {
                List<Item> operableItemList = Lists.newArrayList();
                operableItemList.add(device);
                scheduleList.put(schedule, operableItemList);
            }
            application.getBLEService().associateSchedule(scheduleList, callback, true, 0, false, null);
        }
    }

    /**
     * Migrates the schedules that reach one item: its own and, for a device, its groups'. For a
     * scene, each schedule targets the scene's physical v2 devices and is sent with the scene's
     * aviId; other items target their direct devices. If nothing was found, all schedules are
     * deleted for the item's aviId; otherwise they are associated. A non-scene item then walks its
     * scenes, plus a device's groups' scenes, through processMigrateScheduleForOperableItem. A
     * scene instead pushes its sun table and returns that code with the merged fail ids.
     */
    public void migrateSchedulesForOperableItem(final OperableItem operableItem, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "migrateSchedulesForOperableItem " + operableItem.getIdentifier());

        Set<Schedule> scheduleSet = Sets.newHashSet(operableItem.getSchedules());
        if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
            Device device = (Device) operableItem;
            for (Group group : device.getGroups()) {
                scheduleSet.addAll(group.getSchedules());
            }
        }

        Map<Schedule, List<Item>> scheduleList = Maps.newHashMap();
        for (Schedule schedule : scheduleSet) {
            if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty()) {
                if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                    scheduleList.put(schedule, Lists.newArrayList(filterUniqueDevices(Lists.newArrayList(operableItem))));
                }
                else {
                    scheduleList.put(schedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(Lists.newArrayList(operableItem))));
                }
            }
        }

        // Must be set before any processMigrateScheduleForOperableItem step of this run reads it.
        wasOperableItemScheduledTruncated = !scheduleList.isEmpty();

        if (scheduleList.isEmpty()) {

            AviOnLogger.i(TAG, "migrateSchedulesForOperableItem " + operableItem.getIdentifier() + " scheduleListMap.isEmpty so deleteAllSchedules");
            application.getBLEService().deleteAllSchedules(operableItem.getAviId(), (deleteResponse, messageResponseCode) -> {
                if (!Item.Tag.SCENE.equals(operableItem.getTypeTag())) {

                    // For a device the scene set also takes its groups' scenes, mirroring how
                    // schedules were gathered above.
                    Set<Scene> sceneSet = Sets.newHashSet(operableItem.getScenes());
                    if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                        Device device = (Device) operableItem;
                        for (Group group : device.getGroups()) {
                            sceneSet.addAll(group.getScenes());
                        }
                    }
                    processMigrateScheduleForOperableItem(operableItem, callback, sceneSet.iterator(), deleteResponse, messageResponseCode);
                }
                else {
                    configureSunsetSunriseForOneOperableItemForMigrate(operableItem, (sunResponse, sunConfigStatus) -> {
                        deleteResponse.getFailIds().addAll(sunResponse.getFailIds());
                        callback.onMessageEnd(deleteResponse, sunResponse.getCode());
                    });
                }
            });
        }
        else {
            AviOnLogger.i(TAG, "migrateSchedulesForOperableItem " + operableItem.getIdentifier() + " scheduleListMap not empty, so associateSchedule");
            application.getBLEService().associateSchedule(scheduleList, (associateSchedulesResponse, messageResponseCode) -> {

                if (!Item.Tag.SCENE.equals(operableItem.getTypeTag())) {

                    Set<Scene> sceneSet = Sets.newHashSet(operableItem.getScenes());
                    if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                        Device device = (Device) operableItem;
                        for (Group group : device.getGroups()) {
                            sceneSet.addAll(group.getScenes());
                        }
                    }
                    processMigrateScheduleForOperableItem(operableItem, callback, sceneSet.iterator(), associateSchedulesResponse, messageResponseCode);
                }
                else {
                    configureSunsetSunriseForOneOperableItemForMigrate(operableItem, (asyncTaskResponse, sunConfigStatus) -> {
                        associateSchedulesResponse.getFailIds().addAll(asyncTaskResponse.getFailIds());
                        callback.onMessageEnd(associateSchedulesResponse, asyncTaskResponse.getCode());
                    });
                }
            }, true, Item.Tag.SCENE.equals(operableItem.getTypeTag()) ? operableItem.getAviId() : 0, false, null);
        }
    }

    /**
     * Removes, from one device, the schedules of each scene in turn through
     * updateSchedulesAssociation, with no schedules added and scene id 0. Each step's result is
     * ignored; the walk goes on after every outcome and ends with SUCCESS and a null response.
     */
    public void removeGroupMemberScenesSchedules(final Device device, final Iterator<Scene> sceneIterator, final boolean justSchedulesV2,
                                                 final MessageResponseCallback callback) {

        if (sceneIterator.hasNext()) {
            Scene scene = sceneIterator.next();
            // The device is both the item to delete from and, through its locator, the item
            // re-found for the (empty) additions.
            updateSchedulesAssociation(Sets.newHashSet(), Sets.newHashSet(scene.getSchedules()), device, device.getLocator(), justSchedulesV2, 0, false, (scheduleSceneResponse, scheduleSceneCode) -> {
                removeGroupMemberScenesSchedules(device, sceneIterator, justSchedulesV2, callback);
            });
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Devices are handled one after another. Each of them goes through the full list of scenes.
     */
    public void removeGroupScenesSchedules(final Iterator<Device> groupIterator, final Iterator<Scene> sceneIterator, final boolean justSchedulesV2, final MessageResponseCallback callback) {

        // The incoming scene iterator is drained into a list on each call. A fresh iterator over
        // that list goes both to the member walk and to the next recursion, so every device sees
        // the same scenes.
        if (groupIterator.hasNext()) {
            Device currentDeviceInGroup = groupIterator.next();
            final List<Scene> scenes = Lists.newArrayList(sceneIterator);
            removeGroupMemberScenesSchedules(currentDeviceInGroup, scenes.iterator(), justSchedulesV2, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse scheduleSceneAddResponse, MessageResponseCode scheduleSceneAddCode) {
                    removeGroupScenesSchedules(groupIterator, scenes.iterator(), justSchedulesV2, callback);
                }
            });
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * For each device in turn, removes every schedule in scheduleList through
     * updateSchedulesAssociation. Results are ignored, and the walk ends with SUCCESS and a null
     * response.
     */
    public void removeGroupSchedules(final List<Schedule> scheduleList, final Iterator<Device> groupIterator, final boolean justSchedulesV2, final MessageResponseCallback callback) {

        if (groupIterator.hasNext()) {
            Device currentDeviceInGroup = groupIterator.next();
            updateSchedulesAssociation(Sets.newHashSet(), Sets.newHashSet(scheduleList), currentDeviceInGroup, currentDeviceInGroup.getLocator(), justSchedulesV2, 0, false, (removeScheduleResponse, removeScheduleCode) -> removeGroupSchedules(scheduleList, groupIterator, justSchedulesV2, callback));
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Removes scheduleList from the item behind each scene member, one member at a time, and ends
     * with SUCCESS and a null response.
     */
    public void removeSceneSchedules(final List<Schedule> scheduleList, final Iterator<SceneMember> sceneMemberIterator, final boolean justSchedulesV2,
                                     final MessageResponseCallback callback) {

        if (sceneMemberIterator.hasNext()) {
            SceneMember sceneMember = sceneMemberIterator.next();

            OperableItem operableItem = sceneMember.getOperableItem();
            // A member whose item is missing, has no locator, or is no longer found in the current
            // location is skipped, so that member never reaches updateSchedulesAssociation.
            if (operableItem == null || operableItem.getLocator() == null || session.getCurrentLocation().findOperableItem(operableItem.getLocator()) == null) {
                removeSceneSchedules(scheduleList, sceneMemberIterator, justSchedulesV2, callback);
            }
            else {
                updateSchedulesAssociation(Sets.newHashSet(), Sets.newHashSet(scheduleList), operableItem, operableItem.getLocator(), justSchedulesV2, 0, false, (removeScheduleResponse, removeScheduleCode) -> removeSceneSchedules(scheduleList, sceneMemberIterator, justSchedulesV2, callback));
            }
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    @UiThread
    public void showGpsOnDialog() {

        PromptDialog newFragment = new PromptDialog();
        newFragment.setCancelable(false);
        newFragment.configureOk(R.string.schedule_error_title_no_gps_network_location, R.string.schedule_error_sunset_sunrise_not_available_no_gps_network_location);
        newFragment.show(application.getCurrentActivity().getSupportFragmentManager(), TAG);
    }

    /**
     * Same dialog with the location-permission strings.
     */
    @UiThread
    public void showLocationPermissionDialog() {

        PromptDialog newFragment = new PromptDialog();
        newFragment.setCancelable(false);
        newFragment.configureOk(R.string.schedule_error_title_no_location_permission, R.string.schedule_error_sunset_sunrise_not_available_no_location_permission);
        newFragment.show(application.getCurrentActivity().getSupportFragmentManager(), TAG);
    }

    /**
     * Same dialog with the location-not-yet-available strings.
     */
    @UiThread
    public void showSunDialog() {

        PromptDialog newFragment = new PromptDialog();
        newFragment.setCancelable(false);
        newFragment.configureOk(R.string.schedule_error_title_no_location_yet, R.string.schedule_error_sunset_sunrise_not_available_no_location_yet);
        newFragment.show(application.getCurrentActivity().getSupportFragmentManager(), TAG);
    }

    /**
     * Updates a group's scenes one at a time after the group's membership changed. With addDevice,
     * the whole scene is first re-sent with addSceneMembers(true, ...). Then, in both modes, each
     * device in addedDevicesInGroup that does not hold the scene is removed from it over BLE. The
     * walk continues from that removal's callback. Results are ignored, and the walk ends with
     * SUCCESS and a null response.
     */
    public void updateGroupMembersScenes(final Iterator<Scene> sceneIterator, final boolean addDevice, final Set<Device> addedDevicesInGroup,
                                         final MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        // Created per call and cleared inside the callback, so each scene's removal list starts
        // empty.
        final Set<SceneMember> deletedSceneMemberList = Sets.newHashSet();

        if (sceneIterator.hasNext()) {
            final Scene scene = sceneIterator.next();
            MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse addSceneResponse, MessageResponseCode addSceneCode) {

                    AviOnLogger.d(TAG, "callbackAdd to send removeDevicesFromGroup");

                    deletedSceneMemberList.clear();

                    // check if there are not devices that belongs to current scene
                    for (Device device : addedDevicesInGroup) {
                        // Only devices that do not hold this scene are removed, so members that
                        // belong to the scene stay written.
                        if (!device.hasScene(scene))
                            deletedSceneMemberList.add(new SceneMember(device));
                    }

                    AviOnLogger.i(TAG, "deletedSceneMembers size: " + deletedSceneMemberList.size());

                    application.getBLEService().removeScene(scene.getAviId(), Lists.newArrayList(deletedSceneMemberList), (removeSceneResponse, removeSceneCode) -> {
                        updateGroupMembersScenes(sceneIterator, addDevice, addedDevicesInGroup, messageResponseCallback);
                    });
                }
            };
            if (addDevice) {
                addSceneMembers(true, scene, callbackAdd);
            }
            else {
                // Without addDevice the add step is skipped by calling the same continuation
                // directly.
                callbackAdd.onMessageEnd(null, MessageResponseCode.SUCCESS);
            }
        }
        else {
            messageResponseCallback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * A scene with no members needs no transition update and returns SUCCESS with a null response.
     */
    public void updateSceneTransition(Scene scene, Transition transition,
                                      final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        if (!scene.getMembers().isEmpty()) {
            application.getBLEService().updateSceneTransition(scene, transition, callback);
        }
        else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Changes which items hold one schedule. Deleted items are expanded into the devices to strip.
     * Devices reached through a deleted scene are always stripped, and any scene still on the
     * schedule that shares a device with a deleted scene is put back into addedOperableItems,
     * because stripping that device removed the schedule for that scene too. The caller's
     * addedOperableItems set is changed. Direct devices and groups among the added items form the
     * association map; scenes are written later by updateScheduleAssociation.
     */
    public void updateScheduleAssociationForOperableItems(final Schedule schedule, final Set<OperableItem> addedOperableItems,
                                                          final Set<OperableItem> deletedOperableItems, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        Map<Schedule, List<Item>> scheduleListToAssociate = Maps.newHashMap();
        Map<Schedule, List<Item>> scheduleListToDelete = Maps.newHashMap();

        AviOnLogger.d(TAG, "addedOperableItems: size " + addedOperableItems.size());
        AviOnLogger.d(TAG, "deletedOperableItems: size " + deletedOperableItems.size());

        // Create list to delete schedules
        if (!deletedOperableItems.isEmpty()) {
            Set<Scene> scenesToReAdd = Sets.newHashSet();
            Set<Scene> scenesOnSchedule = Sets.newHashSet();
            for (OperableItem operableItem : schedule.getOperableItems()) {
                if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                    scenesOnSchedule.add((Scene) operableItem);
                }
            }
            Set<OperableItem> operableItemListToDelete = Sets.newHashSet();
            for (OperableItem operableItem : filterUniqueDevicesWithoutScenes(Lists.newArrayList(deletedOperableItems))) {
                // A device that still has the schedule, for example through another group, keeps
                // it.
                if (!operableItem.hasSchedule(schedule))
                    operableItemListToDelete.add(operableItem);
            }

            for (OperableItem operableItem : deletedOperableItems) {
                if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                    Set<Device> devices = operableItem.physicalDevices();
                    operableItemListToDelete.addAll(devices);
                    for (Device device : devices) {
                        for (Scene scene : scenesOnSchedule) {
                            // Example: scenes S1 and S2 both contain device D and S1 is deleted; D
                            // loses the schedule, so S2 is queued to be written again.
                            if (scene.physicalDevices().contains(device)) {
                                scenesToReAdd.add(scene);
                            }
                        }
                    }
                }
            }
            AviOnLogger.d(TAG, "scenesRemainingOnSchedule: size " + scenesOnSchedule.size() + " ids: " + scenesOnSchedule.toString());
            AviOnLogger.d(TAG, "scenesToReInsert: size " + scenesToReAdd.size() + " ids: " + scenesToReAdd.toString());
            addedOperableItems.addAll(scenesToReAdd);

            AviOnLogger.d(TAG, "operableItemListToRemove: size " + operableItemListToDelete.size() + " ids: " + operableItemListToDelete.toString());
            if (!operableItemListToDelete.isEmpty())
                scheduleListToDelete.put(schedule, Lists.newArrayList(operableItemListToDelete));
        }

        AviOnLogger.d(TAG, "addedOperableItems: updated size " + addedOperableItems.size());
        // Create list to add schedules
        if (!addedOperableItems.isEmpty()) {
            // filterUniqueDevicesWithoutScenes leaves the re-added scenes out of this map; they go
            // through processScheduleForScenes instead.
            scheduleListToAssociate.put(schedule, Lists.newArrayList(filterUniqueDevicesWithoutScenes(Lists.newArrayList(addedOperableItems))));
        }

        // For a sun schedule, the devices whose tables are due are configured first. The
        // association then proceeds from the sun callback whatever its result.
        if (schedule.isSunriseSunset()) {
            AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems schedule is sunrise/sunset!");

            // Unlike the association map, this set includes scenes' v2 devices, because
            // filterUniqueDevices expands scenes.
            configureSunriseSunset(getOperableItemsToApplySunriseSunsetConfiguration(filterUniqueDevices(Lists.newArrayList(addedOperableItems))),
                    (configureResponse, configureCode) -> updateScheduleAssociation(schedule, addedOperableItems, callback, scheduleListToAssociate, scheduleListToDelete));
        }
        else {
            AviOnLogger.d(TAG, "updateScheduleAssociationForOperableItems schedule is NOT sunrise/sunset");
            updateScheduleAssociation(schedule, addedOperableItems, callback, scheduleListToAssociate, scheduleListToDelete);
        }
    }

    /**
     * Changes which schedules one item holds. Additions target the item re-found in the current
     * location through itemLocator, while deletions target the operableItem passed in, so the two
     * may differ. With justSchedulesV2 only devices using schedules v2 are included. Removal runs
     * first through processDeletedSchedules, with updateExistingschedule serving as its
     * completeDeletionRequested flag. Additions follow with sceneIdToSchedule. The caller gets the
     * add result, or the removal result when nothing is added.
     */
    public void updateSchedulesAssociation(Set<Schedule> addedSchedules, Set<Schedule> deletedSchedules, OperableItem operableItem,
                                           ItemLocator itemLocator, boolean justSchedulesV2, long sceneIdToSchedule, boolean updateExistingschedule,
                                           final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "updateSchedulesAssociation, item id: " + operableItem.getAviId() + " addedSchedules size: " +
                addedSchedules.size() + " deletedSchedules size: " + deletedSchedules.size() + " sceneIdToSchedule: " + sceneIdToSchedule);

        OperableItem newCurrentOperableItem = session.getCurrentLocation().findOperableItem(itemLocator);

        final Map<Schedule, List<Item>> scheduleListMapToAdd = Maps.newHashMap();
        Set<OperableItem> operableItemList = filterUniqueDevices(Lists.newArrayList(newCurrentOperableItem));
        Set<OperableItem> operableItemListToDelete = filterUniqueDevices(Lists.newArrayList(operableItem));

        AviOnLogger.i(TAG, "operableItemList actual size: " + operableItemList.size());
        // Create list to add schedules
        for (Schedule schedule : addedSchedules) {
            List<Item> uniqueFilteredDevicesToAdd = Lists.newArrayList();
            for (OperableItem operableItemInList : operableItemList) {
                // The inner condition repeats justSchedulesV2, so a device passes when the filter
                // is off or when it uses schedules v2.
                if (!justSchedulesV2 || (justSchedulesV2 && operableItemInList.usesSchedulesV2()))
                    uniqueFilteredDevicesToAdd.add(operableItemInList);
            }
            if (!uniqueFilteredDevicesToAdd.isEmpty()) {
                scheduleListMapToAdd.put(schedule, uniqueFilteredDevicesToAdd);
            }
        }

        AviOnLogger.i(TAG, "addedSchedules filtered size: " + scheduleListMapToAdd.size());

        // Create list to delete schedules and make request to delete them
        processDeletedSchedules(deletedSchedules, operableItemListToDelete, justSchedulesV2, updateExistingschedule, (scheduleRemoveResponse, scheduleRemoveCode) -> {
            if (!scheduleListMapToAdd.isEmpty()) {
                application.getBLEService().associateSchedule(scheduleListMapToAdd, (scheduleAddResponse, scheduleAddCode) -> {
                    // Removal failures were already reported inside processDeletedSchedules; only
                    // add failures are reported here.
                    processFailedIds(scheduleAddResponse.getFailIds(), Sets.newHashSet());
                    callback.onMessageEnd(scheduleAddResponse, scheduleAddCode);
                }, false, sceneIdToSchedule, false, null);
            }
            else {
                callback.onMessageEnd(scheduleRemoveResponse, scheduleRemoveCode);
            }
        });
    }

    /**
     * Treats a null fail set as empty before reconciling, so a response with no fail ids resolves
     * every id in allDeviceIds.
     */
    private void processFailedIds(Set<Long> failIds, Set<Long> allDeviceIds) {
        AviOnLogger.i(TAG, "processFailedIds totalIds: " + allDeviceIds);

        if (failIds == null || failIds.isEmpty())
            manageNotificationsForFailedIds(allDeviceIds, Sets.newHashSet());
        else
            manageNotificationsForFailedIds(allDeviceIds, failIds);
    }

    /**
     * Pushes sun tables for the given items through SunConfigurationHelper. On completion,
     * whatever the result, each item is re-found in the current location by its locator and
     * stamped with the current time, and then the session is saved. The throttle in the due check
     * therefore restarts even after a failed push. Each item must still be in the current location
     * for the lookup to return it.
     */
    public void configureSunriseSunset(Set<OperableItem> operableItemSet, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        sunConfigurationHelper.configureSunriseSunsetForAllMonths(operableItemSet, (response, messageResponseCode) -> {
            for (OperableItem item : operableItemSet) {
                // The stamp goes on the item stored in the location, which is what session.save()
                // persists.
                OperableItem operableItem = (OperableItem) session.getCurrentLocation().findItem(item.getLocator());
                operableItem.setLastSunriseSunsetDateInMillis(DateUtils.get().getCurrentTimeInMillis());
            }
            session.save();
            callback.onMessageEnd(response, messageResponseCode);
        });
    }
}
