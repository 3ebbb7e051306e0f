/*
 * Edits the member list of one group or scene for a screen, working on a location copy and then
 * pushing the result to the live location, to the devices over BLE and to the change service.
 * initialize must run first: it fixes membersType and whether an existing item is edited, seeds
 * the scene or group, and creates the tracking sets. addOperableItem and removeOperableItem record
 * net added and deleted members. createItem or saveCopyToFinal then save and call sendBLEorRAB.
 * With the mesh active, that runs a chain of BLE callbacks ending in handleScene or handleGroup;
 * otherwise it calls those directly.
 */
package com.alvafen.app.group;

import com.alvafen.R;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.OperableItemViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.SceneEditEvent;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationCode;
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
import com.alvafen.domain.function.OperableItemTransformFunction;
import com.alvafen.domain.function.SceneMemberTransformFunction;
import com.alvafen.domain.predicate.ItemIdPredicate;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.StringUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;

@EBean
public class MembersFragmentViewModel extends OperableItemViewModel<OperableItem, MembersView> {
	
	private static String TAG = MembersFragmentViewModel.class.getSimpleName();
    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;
	/**
	 * The scene being edited, taken from the location copy, so edits stay off the live location
	 * until saved.
	 */
	private Scene modifiedSceneItem;
	/**
	 * Copy of the location's devices and groups, with scene membership kept in step while an
	 * existing scene is edited; handleScene writes it back to the live location.
	 */
	private List<OperableItem> modifiedSceneItemsList;
	/**
	 * Net group membership changes since initialize; created only in the group branch of
	 * initialize, so scene flows must not touch them.
	 */
	private Set<Device> addedGroupItemsList;
	private Set<Device> deletedGroupItemsList;
	private MembersActivity.MembersType membersType;
    /**
     * True when initialize received a null or empty name, meaning an existing item is being edited
     * rather than a new one built.
     */
    private boolean itemCreated = false;
	/**
	 * Net scene member changes, filled only while editing an existing scene; both drive the
	 * schedule updates and the BLE delete and add steps.
	 */
	private Set<SceneMember> addedSceneMembers = Sets.newHashSet(), deletedSceneMembers = Sets.newHashSet();
	/**
	 * Device ids reported as failed by BLE group calls; handleGroup turns a non-empty set into a
	 * repair notification.
	 */
	private Set<Long> failedIds = Sets.newHashSet();

    /**
     * For groups this keeps a net difference: adding device D that was earlier removed only
     * cancels the removal, so adding then removing D leaves both sets empty.
     */
    public void addOperableItem(OperableItem item) {
		if(MembersActivity.MembersType.GROUP.equals(membersType)){
			Device device = (Device)item;
			getGroupItem().addDevice(device);
			if(!deletedGroupItemsList.contains(device))
				addedGroupItemsList.add(device);
			deletedGroupItemsList.remove(device);
		}
		else{
			if(isItemCreated()){
                // Marked as modified so updateModel can later clear the flag once the change is
                // stored.
                SceneMember member = new SceneMember(item);
                member.setModifiedState(true);
                deletedSceneMembers.remove(member);
                addedSceneMembers.add(member);
                modifiedSceneItem.addMember(member);

                // update sticky
                SceneEditEvent se = new SceneEditEvent(modifiedSceneItem);
                // The sticky event carries the edited scene for handleScene and updateSceneItems,
                // which read it back instead of using the field.
                eventManager.postSticky(se);

                // update modifiedSceneItemsList
                if(modifiedSceneItemsList.indexOf(item) >= 0)
                    modifiedSceneItemsList.get(modifiedSceneItemsList.indexOf(item)).addScene(modifiedSceneItem);
            } else {
				// send readColor
				if(item.supportColor()) {
					// For a new scene the member's current color is read first; on any result
					// other than FAIL it is copied into the item, so the scene stores that color.
					getBLEService().readColor(item.getAviId(), (response, responseCode) -> {
						if (!MessageResponseCode.FAIL.equals(responseCode)) {
							ReadColorResponse readColorResponse = (ReadColorResponse) response;
							item.colorUpdate(readColorResponse);
						}
					});
				}
                modifiedSceneItem.addMember(new SceneMember(item));
            }

        }
	}
	
	/**
	 * Builds the picker list: location devices, plus groups when editing a scene, minus current
	 * members, for example devices A, b, C with C a member give A, b.
	 */
	public List<OperableItem> availableOperableItems(){
		List<OperableItem> filterList = Lists.newArrayList();
		filterList.addAll(getCurrentLocation().getDevices());
		
		if(MembersActivity.MembersType.SCENE.equals(membersType))
			filterList.addAll(getCurrentLocation().getGroups());
		
		if(MembersActivity.MembersType.GROUP.equals(membersType))
			filterList.removeAll(getGroupItem().getDevices());
		else
			filterList.removeAll(modifiedSceneItem.getMembersItem(true));

		// Case-insensitive name order, so "b" sorts between "A" and "C".
		Collections.sort(filterList, (lhs, rhs) -> lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase()));
		
		return filterList;
	}
	
	/**
	 * Calls the base cleanup, then copies operations from the copy into the live location.
	 */
	@Override
	public void cleanChanges(){
		super.cleanChanges();
        saveOperationsChangesToFinalLocation();
    }

    /**
     * Runs on a background thread; the logging only marks the type, and the work is in
     * sendBLEorRAB.
     */
    @Background
	public void confirmChanges(){
        if(isScene()) {
            AviOnLogger.d(TAG, "confirmChanges isScene");
        } else if(isGroup()) {
            AviOnLogger.d(TAG, "confirmChanges isGroup");
        }

		sendBLEorRAB();

	}
	
	/**
	 * Does nothing for existing items. For a new scene it binds each member to its live item, adds
	 * one default transition and puts the scene into the live location before saving.
	 */
	public void createItem(){

		if(isScene() && !isItemCreated()){
            AviOnLogger.d(TAG, "createItem isScene");
			// scene members
			for(SceneMember member : modifiedSceneItem.getMembers()){

				// Looks up the live item, not the copy, so the stored member state and the scene
				// link land on the live object.
				OperableItem operableItem = getSession().getCurrentLocation()
						.findOperableItem(member.getOperableItem().getLocator());

				member.setState(operableItem);

				// append member to item
				operableItem.addScene(modifiedSceneItem);
			}

			// scene transitions
			modifiedSceneItem.addTransition(new Transition());

			// add scene to location
			getCurrentLocation().addItem(modifiedSceneItem);

            // Saving also starts the BLE or server send, so nothing else needs calling here.
            saveCopyToFinal();

		}
		else if(isGroup() && !isItemCreated()) {
            AviOnLogger.d(TAG, "createItem isGroup");
            saveCopyToFinal();
        }
	}

	public Scene createScene(long id){
		return new Scene(id);
	}
	
	/**
	 * Groups and new scenes resolve in the location copy; existing scenes resolve in
	 * modifiedSceneItemsList by key, and Guava's Optional.get throws IllegalStateException when no
	 * item matches.
	 */
	public OperableItem findOperableItem(ItemLocator locator){
		if(isGroup() || (isScene() && !isItemCreated()))
			return getCurrentLocationCopy().findOperableItem(locator);
		else
			return Iterables.tryFind(modifiedSceneItemsList, Predicates.and(new ItemIdPredicate(locator.getKey()))).get();
	}
	
	/**
	 * Puts the separator string before every group name, so two groups give separator, name,
	 * separator, name, and no groups give an empty string.
	 */
	public String getBelongingGroups(Device device){
		String text = "";
		for(Group group : device.getGroups())
			text += getApplication().getResources().getString(R.string.group_separator) + group.getName();
		return text;
	}
	
	/**
	 * An existing scene reports the locator of the edited copy.
	 */
	@Override
	public ItemLocator getLocator(){
		if(isScene() && isItemCreated())
			return modifiedSceneItem.getLocator();
		return item.getLocator();
	}
	
	/**
	 * Returns a fresh list, so callers can change it without touching the group or scene.
	 */
	public List<OperableItem> getMembers(){
		List<OperableItem> list = Lists.newArrayList();
		
		if(MembersActivity.MembersType.GROUP.equals(membersType))
			list.addAll(getGroupItem().getDevices());
		else {
			if(isItemCreated())
				list.addAll(modifiedSceneItem.getMembersItem());
			else
				list.addAll(modifiedSceneItem.getMembersItem());
		}
		
		return list;
	}

	/**
	 * Sets up editing state; itemLocator is the item to seed a new group or scene with, or the
	 * item to edit when name is empty.
	 */
	public void initialize(ItemLocator itemLocator, String name, MembersView view, MembersActivity.MembersType membersType){
		// Clears any sticky scene event from an earlier screen before a new one is posted.
		eventManager.cleanSticky();
		
		this.membersType = membersType;
		
		// Editing mode is decided only by the name: an empty name means the item already exists.
		if(StringUtils.isNullOrEmpty(name)) this.itemCreated = true;
		
		if(MembersActivity.MembersType.SCENE.equals(membersType)) {
            if (!itemCreated) {
                // Ids come from the live location so the new scene does not collide with stored
                // ones, while the scene itself is added to the copy.
                Scene scene = createScene(getSession().getCurrentLocation().getNextSceneId());
                scene.setName(name);
                if (itemLocator != null) {
                    // A seeded member counts as a change before the user edits anything.
                    dirty = true;
                    Optional<Item> item = tryFind(itemLocator);
                    if (item.isPresent())
                        scene.addMember(new SceneMember((OperableItem) item.get()));
                }
                getCurrentLocationCopy().addItem(scene);
                initialize(scene.getLocator(), view, true);
                this.item = scene;
            } else {
                initialize(itemLocator, view, true);
                overrideOperations();
            }

            // Both branches end with the scene found in the copy by the item's locator, so
            // modifiedSceneItem and item refer to the same edit target.
            modifiedSceneItem = (Scene) getCurrentLocationCopy().findItem(getItem().getLocator());
            eventManager.postSticky(new SceneEditEvent(modifiedSceneItem));
            // Taken from the live location, so membership tracking starts from stored state.
            this.modifiedSceneItemsList = getCurrentLocation().getDevicesAndGroupsCopy();
        } else {
		    if(!itemCreated) {
		          // Group ids are also drawn from the live location, and the group is added to the
		          // copy only.
		          Group group = new Group(getSession().getCurrentLocation().getNextGroupId());
            group.setName(name);
            if (itemLocator != null) {
                dirty = true;
                Optional<Item> item = tryFind(itemLocator);
                if (item.isPresent())
                    group.addDevice((Device) item.get());
            }
                getCurrentLocationCopy().addItem(group);
                initialize(group.getLocator(), view, true);
            } else {
                initialize(itemLocator, view, true);
                //if current location changed while carring the item and then was returned, override the item
                //with the most updated version found at the current location
                overrideOperations();
            }
            // Reset on each initialize, so the net difference is measured from this point.
            addedGroupItemsList = Sets.newHashSet();
            deletedGroupItemsList = Sets.newHashSet();
        }
	}

    public boolean isItemCreated(){
        return itemCreated;
    }

    /**
     * Mirror of addOperableItem: removing a device that was added in this session only cancels the
     * addition.
     */
    public void removeOperableItem(OperableItem item){
		if(MembersActivity.MembersType.GROUP.equals(membersType)) {
			Device device = (Device)item;
			getGroupItem().removeDevice(device);
			if (!addedGroupItemsList.contains(device))
				deletedGroupItemsList.add(device);
			addedGroupItemsList.remove(device);
		}
		else{
			if(isItemCreated()){
                // The member is rebuilt from the item, so set removal depends on SceneMember
                // equality rather than on object identity.
                SceneMember member = new SceneMember(item);
                deletedSceneMembers.add(member);
                addedSceneMembers.remove(member);
                modifiedSceneItem.removeMember(member);

                // update sticky
                SceneEditEvent se = new SceneEditEvent(modifiedSceneItem);
                eventManager.postSticky(se);

                if(modifiedSceneItemsList.indexOf(item) >= 0)
                    modifiedSceneItemsList.get(modifiedSceneItemsList.indexOf(item)).removeFromScene(modifiedSceneItem);
            }
			else
				modifiedSceneItem.removeMember(new SceneMember(item));
		}
	}

    /**
     * Runs in the background: for an existing scene it links every member item in the copy to the
     * scene, then refreshes member operations, saves and sends.
     */
    @Background
    public void saveCopyToFinal(){
        AviOnLogger.d(TAG, "saveCopyToFinal");

        if(isScene() && isItemCreated()){
            AviOnLogger.d(TAG, "updating created modifiedSceneItem");
            for(SceneMember member : modifiedSceneItem.getMembers()){
                OperableItem operableItem = getCurrentLocationCopy().findOperableItem(member.getOperableItem().getLocator());
                operableItem.addScene(modifiedSceneItem);
            }
        }

        // Must run before saveChanges so stored scene members carry the live operations.
        overrideSceneMemberOperations();

        saveChanges();
        sendBLEorRAB();
    }


    /**
     * Runs one chain of BLE steps, each started from the previous step's callback. For an existing
     * scene the order is delete removed members, add members, update schedules, then handleScene.
     * A new scene only adds all members. An existing group adds devices, removes devices, updates
     * schedules, updates its scenes, then handleGroup. A new group adds all its devices and goes
     * straight to handleGroup.
     */
    @Background
	protected void sendBLEMessage(){
        AviOnLogger.d(TAG, "sendBLEMessage init");

        if(isScene()) {
            AviOnLogger.d(TAG, "sendBLEMessage isScene");

            // End of the scene chain; BLE results are not inspected here.
            MessageResponseCallback<AcknowledgeMessageResponse> callbackSceneComplete = (response, resultCode) -> {
                AviOnLogger.d(TAG, "callbackSceneComplete to send view.membersUpdateComplete");

                handleScene();
            };

            // last step before completing the scene update
            MessageResponseCallback<AcknowledgeMessageResponse> schedulesCallback = (response, resultCode) -> {
                // Group members are expanded and duplicates dropped by filterUniqueDevices before
                // schedules are sent per device.
                AviOnLogger.d(TAG, "schedulesCallback to send updateSceneMemberSchedule");
                Set<OperableItem> addedList = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(addedSceneMembers), new SceneMemberTransformFunction<OperableItem>()));
                Set<OperableItem> deletedList = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(deletedSceneMembers), new SceneMemberTransformFunction<OperableItem>()));
                updateMemberSchedule(addedList.iterator(), deletedList.iterator(), true, callbackSceneComplete);
            };

            // For an existing scene only the net changes go out, with deletions sent before
            // additions.
            if(isItemCreated()) {
                MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = (response, resultCode) -> {
                    AviOnLogger.d(TAG, "callbackAdd to send addScene");

                    scheduleAndScenesHelper.addSceneMembers(false, modifiedSceneItem, schedulesCallback);
                };
                scheduleAndScenesHelper.deleteSceneMembers(modifiedSceneItem, Lists.newArrayList(deletedSceneMembers), false, callbackAdd);
            } else
                scheduleAndScenesHelper.addSceneMembers(true, modifiedSceneItem, callbackSceneComplete);
        }
        else {
            // this cleans all the failed ids left over from previous sends
            failedIds.clear();

            AviOnLogger.d(TAG, "sendBLEMessage isGroup");
            // For a new group the failures from the single add call are collected here before
            // handleGroup reads them.
            MessageResponseCallback<AcknowledgeMessageResponse> callbackGroupComplete = (response, resultCode) -> {

                if(!isItemCreated()) {
                    failedIds = Sets.union(failedIds, response.getFailIds());
                }
                AviOnLogger.d(TAG, "callbackGroupComplete to send view.membersUpdateComplete");

                handleGroup();
            };

            // last step before completing the group update
            MessageResponseCallback<AcknowledgeMessageResponse> groupScenesCallback = (response, resultCode) -> {
                AviOnLogger.d(TAG, "groupScenesCallback to send updateGroupMembersScenes");

                // The boolean tells the helper whether any devices were added; the deleted set is
                // passed whole.
                scheduleAndScenesHelper.updateGroupMembersScenes(getGroupItem().getScenes().iterator(), !this.addedGroupItemsList.isEmpty(), this.deletedGroupItemsList, callbackGroupComplete);
            };

            // runs after the members were removed when editing
            MessageResponseCallback<AcknowledgeMessageResponse> schedulesCallback = (response, resultCode) -> {

                // Adds the failures from the remove call to those stored after the add call.
                failedIds = Sets.union(failedIds, response.getFailIds());

                AviOnLogger.d(TAG, "schedulesCallback to send updateGroupMemberSchedule");

                Set<OperableItem> addedList = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(addedGroupItemsList), new OperableItemTransformFunction<OperableItem>()));
                Set<OperableItem> deletedList = scheduleAndScenesHelper.filterUniqueDevices(Lists.transform(Lists.newArrayList(deletedGroupItemsList), new OperableItemTransformFunction<OperableItem>()));
                updateMemberSchedule(addedList.iterator(), deletedList.iterator(), true,groupScenesCallback);
            };
			
            if(isItemCreated()) {

                MessageResponseCallback<AcknowledgeMessageResponse> callbackAdd = (response, resultCode) -> {
                    // Replaces rather than merges, so failures from the add step start the
                    // collection for this send.
                    failedIds = response.getFailIds();
                    AviOnLogger.d(TAG, "callbackAdd to send removeDevicesFromGroup");

                    getBLEService().removeDevicesFromGroup(getAviId(), Lists.newArrayList(deletedGroupItemsList), schedulesCallback);
                };
                // An existing group sends only the net added and removed devices, adds first.
                getBLEService().addDevicesToGroup(getAviId(), Lists.newArrayList(addedGroupItemsList), callbackAdd);
            }
            else
                getBLEService().addDevicesToGroup(getAviId(), getGroupItem().getDevices(), callbackGroupComplete);
        }
	}

    /**
     * Stores the outcome after the BLE chain or without BLE. For an existing scene it takes
     * members from the sticky scene, updates the live devices and groups, notifies the server and
     * saves. For a new scene it reports creation, registers for changes and finishes the view at
     * once.
     */
    private void handleScene(){
        updateScheduleRelations();
        if(isItemCreated()){
            // The sticky event posted by initialize and add or remove holds the current member
            // list.
            Scene sceneSticky = ((SceneEditEvent)eventManager.getSticky(new SceneEditEvent())).getScene();

            // update location
            getSession().getCurrentLocation().updateDeviceAndGroupsItems(modifiedSceneItemsList);

            // update copy
            for(SceneMember member : sceneSticky.getMembers())
                member.setOperationsFromState();
            // Member operations are first set from their stored state, so the copy gets the state
            // captured at edit time.
            modifiedSceneItem.updateMembers(sceneSticky.getMembers());

            //update on RAB
            updateMembersOnServer();
            getApplication().getChangesService().itemUpdated(getItem());

            // Completion for existing scenes is signalled by updateModel after a short delay, not
            // here.
            updateModel();
        }
        else{
            //update on RAB
            getApplication().getChangesService().itemCreated(modifiedSceneItem);
            // New items are registered for change tracking after creation is reported.
            ChangesListener.getInstance().register(modifiedSceneItem);
            view.membersUpdateComplete();
        }
    }

    /**
     * Stores the group outcome and turns BLE failures into one repair notification per group, then
     * always finishes the view.
     */
    private void handleGroup(){
        updateScheduleRelations();
        if(!isItemCreated()) {
            //update on RAB
            getApplication().getChangesService().itemCreated(getGroupItem());
            ChangesListener.getInstance().register(getGroupItem());
            // A new group only gets a notification when at least one device failed.
            if(failedIds.size() > 0)
                aviOnNotificationsCenter.createGroupRepairLocalNotification(getAviId(), failedIds);
        }
        else{
            //existing item case
            updateMembersOnServer();
            getApplication().getChangesService().itemUpdated(getItem());
            if(failedIds.size() > 0){
                // merge the ids of an existing group error notification into the failed ids and replace that notification
                AviOnLocalNotification localNotification = aviOnNotificationsCenter.getLocalNotificationByCodeAndTarget(AviOnLocalNotificationCode.GROUP_ERROR.getCodeValue(), new TargetItem(getAviId(), AviOnLocalNotificationTargetItemType.GROUP));
                // Ids from an earlier error notification for this group are merged in, and the old
                // local and server copies are removed, so one notification lists all failed
                // devices.
                if (localNotification != null) {
                    failedIds = Sets.union(failedIds, Sets.newHashSet(Collections2.transform(localNotification.getTargets(), new Function<TargetItem, Long>() {
                        @NullableDecl
                        @Override
                        public Long apply(@NullableDecl TargetItem input) {
                            return input.getTargetId();
                        }
                    })));
                    aviOnNotificationsCenter.deleteLocalNotification(localNotification);
                    aviOnNotificationsCenter.deleteServerNotification(localNotification);
                }
                aviOnNotificationsCenter.createGroupRepairLocalNotification(getAviId(), failedIds);
            }
        }
        view.membersUpdateComplete();
    }

	/**
	 * Sends schedule changes one member at a time: each BLE reply calls this method again with the
	 * same iterators until both are used up. Added items are processed before deleted ones. Every
	 * path ends by calling the callback with a null response and SUCCESS.
	 */
	private void updateMemberSchedule(Iterator<OperableItem> addedList,Iterator<OperableItem> deletedList, boolean sendToBle,MessageResponseCallback<AcknowledgeMessageResponse> callback){

		if(addedList.hasNext()){

			final OperableItem addedItem = addedList.next();
            AviOnLogger.i(TAG, "updateMemberSchedule addedItem id: " + addedItem.getAviId());
            if(this.isGroup()){

                AviOnLogger.i(TAG, "updateMemberSchedule for group: send the scene schedules that it may have");
                // A device added to a group first receives the schedules of each of the group's
                // scenes, starting from a SUCCESS response.
                processSceneScheduleOnGroup(addedItem, item.getScenes().iterator(), (schedulesResponse, schedulesResultCode) -> {

                    AviOnLogger.i(TAG, "updateMemberSchedule now send only the schedules on the group");

                    // Then only the group's own schedules are sent, with 0 as the scene id.
                    scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(getOnlyItemSchedules()), Sets.newHashSet(), addedItem, addedItem.getLocator(), sendToBle, 0L, true, (memberScheduleResponse, resultCode) -> updateMemberSchedule(addedList, deletedList, sendToBle, callback));
                }, new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);

            } else {
                AviOnLogger.i(TAG, "updateMemberSchedule send only the schedules on the scene");

                // A scene member gets the scene's schedules tagged with this scene's id.
                scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(getOnlyItemSchedules()), Sets.newHashSet(), addedItem, addedItem.getLocator(), sendToBle, getAviId(), true, (memberScheduleResponse, resultCode) -> updateMemberSchedule(addedList, deletedList, sendToBle, callback));
            }

        }else if(deletedList.hasNext()){

            final OperableItem deletedItem = deletedList.next();
            // A removed member loses every related schedule, including a group's scene schedules,
            // with 0 as the scene id.
            scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(), Sets.newHashSet(getAllSchedules()), deletedItem, deletedItem.getLocator(), sendToBle, 0L, true, (response, resultCode) -> updateMemberSchedule(addedList,deletedList,sendToBle,callback));
        }else{
            // Whether or not any members changed, the chain finishes the same way, so the next
            // step still runs without a BLE message.
            if(isScene() && addedSceneMembers.isEmpty() && deletedSceneMembers.isEmpty()) {
				//in case of no changes to be sent via BLE to schedule, so we call the callback (calls the next call without a BLE message)
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
                return;
            }
            else if(isGroup() && addedGroupItemsList.isEmpty() && deletedGroupItemsList.isEmpty()){
                //in case of no changes to be sent via BLE to schedule, so we call the callback (calls the next call without a BLE message)
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
                return;
            }

            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Runs in the background after a 200 ms delay: clears the modified flags, saves and then tells
     * the view the update is complete.
     */
    @Background(delay = 200)
    protected void updateModel(){
        for(SceneMember member : modifiedSceneItem.getMembers())
            member.setModifiedState(false);

        save();

        view.membersUpdateComplete();
	}
	
	/**
	 * Only existing items are pushed through the change listener; new items are reported via
	 * itemCreated instead.
	 */
	public void updateMembersOnServer(){
		if(isItemCreated()){
			ChangesListener.getInstance().notifyChanges(getItem());
		}

	}
	
	/**
	 * Syncs scene members with current operations. New scenes rebind each member to its live item
	 * and copy those operations into the location copy. Existing scenes push the sticky scene's
	 * member operations into modifiedSceneItemsList.
	 */
	public void updateSceneItems(){

        if(isScene()){
            if(!isItemCreated()){
                // scene members
                for(SceneMember member : modifiedSceneItem.getMembers()) {
                    // Guava's Optional.get throws when the member's id is no longer in the
                    // location.
                    OperableItem operableItem = (OperableItem)getCurrentLocation().findItem(member.getOperableItemAviId()).get();
                    member.setState(operableItem);
                    member.setOperableItem(operableItem);
                    ((OperableItem)getCurrentLocationCopy().findItem(member.getOperableItemAviId()).get()).
                            overrideOperations(Lists.newArrayList(operableItem.getOperations().values()));
                    // The member is set back at the index found by equality.
                    int index = modifiedSceneItem.getMembers().indexOf(member);
                    modifiedSceneItem.getMembers().set(index, member);
                }
            }
            else{
                // The sticky scene may be missing, so null checks guard the loop.
                SceneEditEvent se = (SceneEditEvent) eventManager.getSticky(new SceneEditEvent());
                if(se != null && se.getScene() != null)
                    for(SceneMember sc : se.getScene().getMembers())
                        if(sc.getOperableItem() != null) {
                            // update operation from state
                            sc.setOperationsFromState();
                            OperableItem op = sc.getOperableItem();
                            // override operation on other device instance within local list
                            op.overrideOperations(sc.getOperations());
                            // update local list
                            int index = modifiedSceneItemsList.indexOf(op);
                            // Items not found in the list are left out; only matching entries are
                            // replaced.
                            if (index >= 0)
                                modifiedSceneItemsList.set(index, op);
                        }

            }
        }

	}
	
	/**
	 * Keeps schedules in step with the membership changes. First, devices that use schedules v2
	 * and were added or removed are taken out of every related schedule, with groups in scenes
	 * expanded to their devices. Then, if the item has schedules and members changed, the change
	 * service gets the added and removed sets.
	 */
	private void updateScheduleRelations(){

        // remove operable items that use schedules v2 from the schedules
		for(final Schedule schedule: Lists.newArrayList(getAllSchedules())){
			// Groups use the device sets, scenes the added scene members; the deleted scene member
			// loop below runs for both types.
			if(MembersActivity.MembersType.GROUP.equals(membersType)) {
				for (Device device : addedGroupItemsList)
					if (device.usesSchedulesV2())
						schedule.removeOperableItem(device);
				for (Device device : deletedGroupItemsList)
					if (device.usesSchedulesV2())
						schedule.removeOperableItem(device);
			} else {
				for (SceneMember sceneMember : addedSceneMembers) {
					OperableItem operableItem = sceneMember.getOperableItem();
					if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
						for (Device device : ((Group) operableItem).getDevices())
							if (device.usesSchedulesV2())
								schedule.removeOperableItem(device);
					} else {
						if (operableItem.usesSchedulesV2())
							schedule.removeOperableItem(operableItem);
					}
				}
			}
			for (SceneMember sceneMember : deletedSceneMembers) {
				OperableItem operableItem = sceneMember.getOperableItem();
				if (operableItem.getTypeTag().equals(Item.Tag.GROUP)) {
					for (Device device : ((Group) operableItem).getDevices())
						if (device.usesSchedulesV2())
							schedule.removeOperableItem(device);
				} else {
					if (operableItem.usesSchedulesV2())
						schedule.removeOperableItem(operableItem);
				}
			}
		}
		
		if(MembersActivity.MembersType.GROUP.equals(membersType)){
			Set<OperableItem> added = Sets.newHashSet();
			for(Device device : addedGroupItemsList)
				added.add(device);

			Set<OperableItem> deleted = Sets.newHashSet();
			for(Device device : deletedGroupItemsList)
				deleted.add(device);
			// Called only when the item has schedules and at least one member changed.
			if(this.item.hasSchedule() && (!addedGroupItemsList.isEmpty() || !deletedGroupItemsList.isEmpty()))
				getChangesService().associateSchedules(this.item, added, deleted, true);
        }
        else {
			Set<OperableItem> added = Sets.newHashSet();
			for(SceneMember sceneMember : addedSceneMembers)
				added.add(sceneMember.getOperableItem());

			Set<OperableItem> deleted = Sets.newHashSet();
			for(SceneMember sceneMember : deletedSceneMembers)
				deleted.add(sceneMember.getOperableItem());
// Same rule for scenes, using the scene member sets.
if(this.item.hasSchedule() && (!addedSceneMembers.isEmpty() || !deletedSceneMembers.isEmpty()))
			getChangesService().associateSchedules(this.item, added, deleted, true);

        }
    }

	/**
	 * A scene uses only its own schedules; a group uses its own plus the distinct schedules of its
	 * scenes.
	 */
	private List<Schedule> getAllSchedules() {
        if(MembersActivity.MembersType.SCENE.equals(membersType))
            return getItem().getSchedules();
        else {
            List<Schedule> schedules = Lists.newArrayList(getItem().getSchedules());
            schedules.addAll(getGroupSceneSchedules());
            return schedules;
        }
    }

	/**
	 * Collects the schedules of all the item's scenes, keeping each schedule once even when
	 * several scenes share it.
	 */
	private List<Schedule> getGroupSceneSchedules() {
        List<Schedule> schedules = Lists.newArrayList();
        for(Scene scene : getItem().getScenes())
            for(Schedule schedule : scene.getSchedules()){
                if(!schedules.contains(schedule))
                    schedules.add(schedule);
            }
        return schedules;
    }

    /**
     * Own schedules only, without those from the item's scenes.
     */
    private List<Schedule> getOnlyItemSchedules() {
        return getItem().getSchedules();
	}


	/**
	 * Walks the scenes one at a time and sends the schedules of each scene that has any to the
	 * device, tagged with that scene's id. Scenes without schedules are skipped without BLE
	 * traffic. When the scenes run out, or the iterator is null, the callback gets the last
	 * response and code seen.
	 */
	private void processSceneScheduleOnGroup(OperableItem groupOperableItem, Iterator<Scene> scenes, MessageResponseCallback<AcknowledgeMessageResponse> callback, AcknowledgeMessageResponse response, MessageResponseCode resultCode) {

        if(scenes != null && scenes.hasNext()){
            Scene scene = scenes.next();
            AviOnLogger.i(TAG, "processSceneScheduleOnGroup scene id: " + scene.getAviId());
            // Scenes with no schedules are skipped, and the incoming response is carried forward.
            if(!scene.getSchedules().isEmpty()) {
                AviOnLogger.i(TAG, "processSceneScheduleOnGroup scene schedules qty: " + scene.getSchedules().size());

                scheduleAndScenesHelper.updateSchedulesAssociation(Sets.newHashSet(scene.getSchedules()), Sets.newHashSet(), groupOperableItem, groupOperableItem.getLocator(), true, scene.getAviId(), true, (nextResponse, nextResultCode) -> {

                    // stack scene schedules
                    processSceneScheduleOnGroup(groupOperableItem, scenes, callback, nextResponse, nextResultCode);
                });
            } else {
                processSceneScheduleOnGroup(groupOperableItem, scenes, callback, response, resultCode);
            }
        } else {
            // Called exactly once per walk, after the last scene.
            callback.onMessageEnd(response, resultCode);
        }
    }

	/**
	 * With the mesh active the BLE chain runs and reaches handleScene or handleGroup from its
	 * callbacks; without it they are called directly and no device messages are sent.
	 */
	private void sendBLEorRAB(){
        AviOnLogger.d(TAG, "sendBLEorRAB");

        if(getBLEService().isMeshActive())
            sendBLEMessage();
        else if(isScene())
            handleScene();
        else
            handleGroup();
    }

    /**
     * Copy to live: each live item takes the operations of its matching copy, after the copy's
     * operations are set from its stored state.
     */
    private void saveOperationsChangesToFinalLocation() {
        for(OperableItem item : getCurrentLocation().getOperableItems()){
            Optional<OperableItem> iItem = getCurrentLocationCopy().findAllOperableItem(item.getAviId());

            if(iItem.isPresent()){
                iItem.get().getOperations().setOperationsFromState();
                item.overrideOperations(Lists.newArrayList(iItem.get().getOperations().values()));
            }
        }
    }

    /**
     * Live to copy: an existing item takes the live operations and schedules, then every copy item
     * takes its live item's operations.
     */
    private void overrideOperations(){
        if(this.itemCreated && this.item != null && item.getLocator() != null){
            getItem().overrideOperations(Lists.newArrayList(((OperableItem)getCurrentLocation().findItem(item.getLocator())).getOperations().
                    values()));
            getItem().setSchedules(((OperableItem)getCurrentLocation().findItem(item.getLocator())).getSchedules());
        }

        // Items found only in the copy, such as a newly added scene, keep their operations.
        for(OperableItem item : getCurrentLocationCopy().getOperableItems()){
            Optional<OperableItem> iItem = getCurrentLocation().findAllOperableItem(item.getAviId());

            if(iItem.isPresent()){
                item.overrideOperations(Lists.newArrayList(iItem.get().getOperations().
                        values()));
            }
        }
    }

    /**
     * Only acts when the edited item is a scene; each member item takes the operations of the
     * matching live item.
     */
    private void overrideSceneMemberOperations() {

        if(this.item.getTypeTag().equals(Item.Tag.SCENE)){
            AviOnLogger.d(TAG, "overrideSceneMemberOperations");
            for(OperableItem item : ((Scene)this.item).getMembersItem()){
                Optional<OperableItem> iItem = getCurrentLocation().findAllOperableItem(item.getAviId());

                if(iItem.isPresent()){
                    item.overrideOperations(Lists.newArrayList(iItem.get().getOperations().
                            values()));
                }
            }
        }
    }
}
