/*
 * Backs the details view of one operable item (a device, group or scene) and its scene-editing
 * variant. After initialization it reads dim, colour and candlelight state over the BLE mesh and
 * writes the results into the item and the view. The onEvent handlers refresh the view for
 * matching events between registerEvents and unRegisterEvents. Favorite changes are saved through
 * saveAndNotifyChanges. removeScene and removeGroup first detach the item locally, then, when
 * allowed, chain BLE cleanup callbacks that end in a view notification. Passing a modified-item
 * locator to initialize turns on scene mode, which swaps the item for the copy held by the sticky
 * SceneEditEvent.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.ble.response.ConfigurationMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.device.details.DimmerSpeedDialog;
import com.alvafen.app.device.details.OperableItemDetailsView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.SceneEditEvent;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.CapabilitiesUpdatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Implements Subscriber so that registerEvents can hand this instance to its EventManager; the
 * onEvent overloads below are the handlers it is meant to receive.
 */
@EBean
public class OldOperableItemDetailsViewModel<T extends OperableItem, V extends OperableItemDetailsView> extends OperableItemViewModel<T, V> implements DimmerSpeedDialog.DimmerSpeedViewModel, Subscriber {

    private static final String TAG = OldOperableItemDetailsViewModel.class.getSimpleName();

    /**
     * Each instance owns its own EventManager. registerEvents and unRegisterEvents should be
     * paired on it, and initialize reads the sticky SceneEditEvent through it.
     */
    private EventManager eventManager = new EventManager();

    @Bean
    protected FavoriteManager favoriteManager;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    /**
     * Assigned only in initialize, and only when inSceneModeCreated is true; getSceneModified
     * depends on it being set.
     */
    protected Scene sceneModified;
    /**
     * inSceneMode is true whenever a modified-item locator was passed; inSceneModeCreated also
     * requires that locator to resolve through find.
     */
    protected boolean inSceneMode = false;
    private boolean inSceneModeCreated = false;

    private boolean shouldReadState = true;

    @Override
    protected void doAfterInit() {
        super.doAfterInit();

        // Live state is read only for a single device, only while the mesh is active, and not when
        // editing an existing scene member, because then initialize takes the item's operations
        // from the scene.
        if (isDevice() && this.shouldReadState && getBLEService() != null && getBLEService().isMeshActive() && !this.inSceneModeCreated) {
            // The reads are issued back to back without waiting on each other; each callback
            // touches only its own part of the item.
            getBLEService().readDim(getAviId(), (messageResponse, messageResponseCode) -> {

                AviOnLogger.i(OldOperableItemDetailsViewModel.TAG, "readDim code: " + messageResponseCode.name());

                // On FAIL the item and view stay unchanged; any other code is treated as a valid
                // ReadDimMessageResponse.
                if (!MessageResponseCode.FAIL.equals(messageResponseCode)) {
                    ReadDimMessageResponse readDimMessageResponse = (ReadDimMessageResponse) messageResponse;
                    getItem().dim(readDimMessageResponse.getDimming());

                    view.refresh();
                }
            });

            if (hasColor()) {
                getBLEService().readColor(getAviId(), (messageResponse, messageResponseCode) -> {
                    AviOnLogger.i(OldOperableItemDetailsViewModel.TAG, "readColor code: " + messageResponseCode.name());

                    if (!MessageResponseCode.FAIL.equals(messageResponseCode)) {
                        ReadColorResponse readColorResponse = (ReadColorResponse) messageResponse;
                        getItem().colorUpdate(readColorResponse);

                        view.refreshColorInfo();
                    }
                });
            }

            if (hasCandlelight()) {
                // configuration id 14 holds the candlelight setting
                getBLEService().readConfiguration(getAviId(), 14, (messageResponse, messageResponseCode) -> {
                    AviOnLogger.i(OldOperableItemDetailsViewModel.TAG, "read candlelight code: " + messageResponseCode.name());

                    if (!MessageResponseCode.FAIL.equals(messageResponseCode)) {
                        ConfigurationMessageResponse configurationMessageResponse = (ConfigurationMessageResponse) messageResponse;
                        // Candlelight counts as on only when the configuration value is exactly 1;
                        // any other value turns it off.
                        getItem().candlelightUpdate(configurationMessageResponse.getConfigValue() == 1);
                    }

                    // Unlike the dim and colour reads, the view is refreshed even on FAIL, showing
                    // whatever candlelight state the item already had.
                    view.refreshCandlelightInfo();
                    view.refresh();
                });
            }
        }
    }

    public boolean isEmptyGroup() {
        return isGroup() && ((Group) getItem()).getDevices().isEmpty();
    }

    /**
     * For a device, the product comes from hardwareDescriptorUtils. A group qualifies if any
     * member has a candlelight product and scenes firmware, so an empty group returns false, as
     * does any other item type.
     */
    public boolean hasCandlelight() {
        if (isDevice()) {
            return hardwareDescriptorUtils.getProduct().hasCandlelight() && ((Device) getItem()).hasScenesFirmware();
        }

        if (isGroup()) {
            Group group = (Group) getItem();
            for (Device device : group.getDevices()) {
                if (device.getHardwareDescriptor().getProduct().hasCandlelight() && device.hasScenesFirmware()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isCandlelightActive() {
        if (isDevice()) {
            return getItem().isCandlelightActive();
        }

        // Members without candlelight are ignored. The group is active only if at least one
        // capable member exists and every capable member is active. Example: A capable and on, B
        // not capable, C capable and off gives false at C; only A and B gives true; only B gives
        // false.
        if (isGroup()) {
            Group group = (Group) getItem();
            boolean active = false;
            for (Device device : group.getDevices()) {
                if (device.getHardwareDescriptor().getProduct().hasCandlelight() && device.hasScenesFirmware()) {
                    if (device.isCandlelightActive()) {
                        active = true;
                    } else {
                        return false;
                    }
                }
            }
            return active;
        }

        return false;
    }

    public void setCandlelightIsActive(boolean isActive) {
        getItem().setCandlelightIsActive(isActive);
    }

    public void registerEvents() {
        this.eventManager.register(this);
    }

    public void unRegisterEvents() {
        this.eventManager.unregister(this);
    }

    /**
     * Persists the item before either notification goes out: first in-app listeners, then the
     * changes service.
     */
    private void saveAndNotifyChanges() {
        save();
        ChangesListener.getInstance().notifyChanges(item);

        //Notify the changes service that this item has been modified
        (getApplication()).getChangesService().itemUpdated(item);
    }

    /**
     * FavoriteManager returns the slot it assigned. Only a positive position is stored on the item
     * and saved; zero or below leaves the item untouched.
     */
    @Background
    public void addFavorite() {
        int position = this.favoriteManager.addFavorite(getSession().getCurrentLocation(), (OperableItem) this.item);
        if (position > 0) {
            ((OperableItem) this.item).setFavoritePosition(position);
            saveAndNotifyChanges();
        }
    }

    @Background
    public void removeFavorite() {
        // Only an item that currently holds a positive favorite position is removed and saved;
        // otherwise nothing happens.
        if (getItem().getFavoritePosition() > 0) {
            this.favoriteManager.removeFavorite(getSession().getCurrentLocation(), (OperableItem) this.item);
            ((OperableItem) this.item).removeFavorite();
            saveAndNotifyChanges();
        }
    }


    @Override
    public void getFadeTime(MessageResponseCallback messageResponseCallback) {
        getBLEService().readFadeTime(this.getAviId(), messageResponseCallback);
    }

    @Override
    public void setFadeTime(int fadeTiemInSeconds) {
        getBLEService().setFadeTime(this.getAviId(), fadeTiemInSeconds);
    }

    /**
     * Precondition: sceneModified is set and already holds a member equal to this item, because
     * the lookup uses indexOf on a fresh SceneMember; a missing member gives index -1 and get
     * throws. The found member is pointed at the current item, given a list of its current
     * operations and flagged modified.
     */
    public Scene getSceneModified() {
        SceneMember sceneMember = new SceneMember((OperableItem) this.item);

        sceneMember = sceneModified.getMembers().get(sceneModified.getMembers().indexOf(sceneMember));
        sceneMember.setOperableItem((OperableItem) this.item);

        sceneMember.setOperations(Lists.newArrayList(((OperableItem) this.item).getOperations().values()));
        sceneMember.setModifiedState(true);

        return sceneModified;
    }

    @Background
    public void removeScene() {
        AviOnLogger.d(TAG, "removeScene started");
        // Transitions of other scenes that target this scene are reset first, so none keeps
        // pointing at the removed scene.
        this.removeStartFromSceneReferences();

        final Scene scene = (Scene) getItem();
        // Schedules are copied before the scene is detached from them, so the loop below and the
        // later BLE call work from the list as it was.
        final List<Schedule> schedules = Lists.newArrayList(getItem().getSchedules());

        // Only members whose item still exists in the current location are detached; the locator
        // lookup gives null for the rest.
        for (SceneMember sceneMember : scene.getMembers()) {
            if (sceneMember.getOperableItem() != null && getSession().getCurrentLocation().findOperableItem(sceneMember.getOperableItem().getLocator()) != null) {
                getSession().getCurrentLocation().findOperableItem(sceneMember.getOperableItem().getLocator()).removeFromScene(scene);
            }
        }

        for (Schedule schedule : schedules) {
            getSession().getCurrentLocation().getSchedule(schedule.getAviId()).removeOperableItem(scene);
        }

        UnClaimProcess.removeItemFromController(scene, getSession());

        AviOnLogger.d(TAG, "removeScene deleteAllLocalNotificationsForItem");
        aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(new TargetItem(((OperableItem) this.item).getAviId(), AviOnLocalNotificationTargetItemType.SCENE));
        // Local removal ends here; the rest only cleans up the mesh.
        this.remove();

        // Runs after the scene's schedules are removed over BLE. Members whose items still exist
        // in the location, looked up by aviId, are deleted from the scene on the mesh, and only
        // that callback reports the removal.
        final MessageResponseCallback messageResponseCallback = (messageResponse, messageResponseCode) -> {
            AviOnLogger.d(TAG, "removeScene deleteSceneMembers");
            List<SceneMember> sceneMemberList = Lists.newArrayList();
            for (SceneMember sceneMember : scene.getMembers()) {
                if (sceneMember.getOperableItem() != null
                        && getSession().getCurrentLocation().findOperableItem(sceneMember.getOperableItem().getAviId()).isPresent()) {
                    sceneMemberList.add(sceneMember);
                }
            }

            scheduleAndScenesHelper.deleteSceneMembers(scene, sceneMemberList, true, (deleteMessageResponse, deleteMessageResponseCode) -> {
                AviOnLogger.d(TAG, "removeScene callback for deleteSceneMembers");
                removedScene(scene);
            });
        };

        // Without an active mesh the BLE cleanup is skipped and the removal is reported at once.
        if (getBLEService() != null && getBLEService().isMeshActive()) {
            AviOnLogger.d(TAG, "removeScene removeSceneSchedules");
            scheduleAndScenesHelper.removeSceneSchedules(schedules, scene.getMembers().iterator(), true, messageResponseCallback);
        } else {
            removedScene(scene);
        }
    }

    /**
     * Final step of both removeScene paths: the changes service learns of the deletion before the
     * view does.
     */
    private void removedScene(Scene scene) {
        AviOnLogger.d(TAG, "removeScene finished");
        getChangesService().itemDeleted(scene);
        view.sceneRemoved();
    }

    /**
     * Works in two passes. It first collects the ids of scenes whose transition targets this
     * item's aviId, then looks each one up again, resets its transition to FROM_STATUS with target
     * 0 and reports it updated. Example: run for item 42, a scene 7 targeting 42 ends with target
     * 0.
     */
    public void removeStartFromSceneReferences() {
        OperableItem item = (OperableItem) this.item;

        long aviId = item.getAviId();


        List<Long> sceneIdList = Lists.newArrayList();
        for (Scene scene : getSession().getCurrentLocation().getScenes()) {
            if (scene.getTransition() != null && aviId == scene.getTransition().getTargetSceneId()) {
                sceneIdList.add(scene.getAviId());
            }
        }

        for (long sceneId : sceneIdList) {
            Optional<Item> optionalSceneAux = getSession().getCurrentLocation().findItem(sceneId);
            if (optionalSceneAux.isPresent()) {
                Scene sceneAux = (Scene) optionalSceneAux.get();
                sceneAux.getTransition().setSelectedTransition(Transition.TransitionType.FROM_STATUS);
                sceneAux.getTransition().setTargetSceneId(0);
                AviOnApplication.getInstance().getChangesService().itemUpdated(sceneAux);

                AviOnLogger.i(TAG, "update scene to transition default: " + sceneId);
            }
        }
    }

    @Background
    public void removeGroup(boolean removeFromGateway) {
        Group group = (Group) getItem();
        // Devices, scenes and schedules are copied up front because the loops below detach them
        // from the group, and the BLE callbacks still iterate the original sets.
        final List<Device> devices = Lists.newArrayList(group.getDevices());
        final List<Scene> scenes = Lists.newArrayList(group.getScenes());
        final List<Schedule> schedules = Lists.newArrayList(getItem().getSchedules());

        for (Device device : devices) {
            Device d = (Device) getSession().getCurrentLocation().findOperableItem(device.getLocator());
            if (d != null) {
                d.removeFromGroup(group);
            }
        }

        for (Scene scene : scenes) {
            Scene s = (Scene) getSession().getCurrentLocation().findOperableItem(scene.getLocator());

            // Iterates a copy because removeMember changes the member list; only members whose
            // item has the group's aviId are dropped.
            for (SceneMember sceneMember : Lists.newArrayList(s.getMembers())) {
                if (sceneMember.getOperableItem() != null && sceneMember.getOperableItem().getAviId() ==  group.getAviId()) {
                    Scene sc = (Scene) getSession().getCurrentLocation().findOperableItem(scene.getLocator());
                    sc.removeMember(sceneMember);
                }
            }
        }

        for (Schedule schedule : schedules) {
            getSession().getCurrentLocation().getSchedule(schedule.getAviId()).removeOperableItem(group);
        }

        UnClaimProcess.removeItemFromController(group, getSession());


        this.aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(new TargetItem(((OperableItem) this.item).getAviId(), AviOnLocalNotificationTargetItemType.GROUP));

        this.remove();

        // Chained cleanup: after the group schedules are removed, removeGroupScenesSchedules runs
        // over the devices and scenes, then the scenes are updated for the device set. Only then
        // is the view told the members are gone.
        MessageResponseCallback removeGroupFromScenesAndSchedulesCallback = (messageResponse, messageResponseCode) -> {
            scheduleAndScenesHelper.removeGroupScenesSchedules(devices.iterator(), scenes.iterator(), true, (messageResponse1, messageResponseCode1) -> {
                final Set<Device> deviceSet = Sets.newHashSet();
                for (Device d : devices) {
                    // Each device is re-resolved from the current location by locator rather than
                    // reused from the copied list.
                    deviceSet.add((Device) getSession().getCurrentLocation().findOperableItem(d.getLocator()));
                }
                scheduleAndScenesHelper.updateGroupMembersScenes(scenes.iterator(), false, deviceSet, (messageResponse2, messageResponseCode2) -> {
                    removedGroup();
                });
            });

        };

        // When removeFromGateway is false, only the local removal happens and the view is notified
        // immediately.
        if (removeFromGateway) {
            scheduleAndScenesHelper.removeGroupSchedules(schedules, devices.iterator(), true, removeGroupFromScenesAndSchedulesCallback);
        } else {
            removedGroup();
        }
    }

    private void removedGroup() {
        view.groupMembersRemoved();
    }


    public boolean isInSceneMode() {
        return this.inSceneMode;
    }

    public boolean isInSceneModeCreated() {
        return this.inSceneModeCreated;
    }

    /**
     * Must be called before doAfterInit runs to take effect; false suppresses every BLE state read
     * there.
     */
    public void setShouldReadState(boolean shouldReadState) {
        this.shouldReadState = shouldReadState;
    }


    /**
     * Any capability update reloads every view component, whatever item it concerns.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(CapabilitiesUpdatedEvent event) {
        view.loadViewComponents();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(ColorChangedEvent event) {
        // Only colour events belonging to this item refresh the colour section.
        if (event.belongsTo(getItem())) {
            view.refreshColorInfo();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(ReadDimmingEvent event) {
        // Matched by aviId; the item's own state is not touched here, only the view is refreshed.
        if (event.getOperableItem().getAviId() == this.getAviId()) {
            view.refresh();
        }
    }

    /**
     * The scene flags are set before super.initialize so they are already in place for
     * doAfterInit. When an existing scene is being edited, the sticky SceneEditEvent supplies the
     * scene. The item is then replaced by that scene member's item with the member's stored
     * operations laid over it, so the view shows the scene's settings rather than live state. This
     * requires the sticky event to be present and the scene to contain this item.
     */
    public void initialize(ItemLocator itemLocator, V view, ItemLocator modifiedItemLocator) {
        this.inSceneMode = (modifiedItemLocator != null);
        if (this.inSceneMode) {
            this.inSceneModeCreated = (find(modifiedItemLocator) != null);
        }

        super.initialize(itemLocator, view);

        if (this.inSceneModeCreated) {
            this.sceneModified = ((SceneEditEvent) this.eventManager.getSticky(new SceneEditEvent())).getScene();
            SceneMember sceneMember = new SceneMember((OperableItem) this.item);

            sceneMember = sceneModified.getMembers().get(sceneModified.getMembers().indexOf(sceneMember));
            OperableItem item = sceneMember.getOperableItem();
            item.overrideOperations(sceneMember.getOperations());
            this.setOperableItem(item);
        }
    }
}
