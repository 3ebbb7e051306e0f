/*
 * Turns domain objects into server changes. Each public factory builds a map of fields through the
 * private helpers and wraps it in a Change inside a new PushChanges; callers can merge several
 * with updateChanges. The item factories also keep ChangesListener current: a create registers the
 * item, an update takes its diff against the registered original and registers it again, and a
 * delete unregisters it. An update therefore carries a diff only if the item was registered
 * earlier. Saved changes come back through createPendingPushChanges, and the public map builders
 * near the end serve the domain's own getChanges.
 */
package com.alvafen.rest;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.Transition;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Body of RestAPI.pushChanges: the local changes to apply on the server, each one an action on one
 * object of a location. The data of a change uses the field names of the server's answers
 * (PushChangesResponse), so the server keeps it as it comes:
 * <pre>
 * {"updated_at": 1700000000000,
 *  "changes": [{"action": "update", "type": "device", "location_avid": 3, "avid": 12,
 *               "mesh_active": true, "data": {"name": "Porch", "state": [{"feature": "on_off", "payload": [1]}]}}]}
 * </pre>
 * updated_at is the client's last sync time, so the answer also carries what changed since then.
 * mesh_active tells the server the change already went over the mesh; otherwise a remote bridge
 * has to carry it.
 */
public class PushChanges
{
	/**
	 * Values of Change.type; typeOf maps item tags onto the device, group, scene, controller and
	 * rab values.
	 */
	public static final String TYPE_LOCATION = "location";
	public static final String TYPE_DEVICE = "device";
	public static final String TYPE_GROUP = "group";
	public static final String TYPE_SCENE = "scene";
	public static final String TYPE_CONTROLLER = "controller";
	public static final String TYPE_RAB = "rab";
	public static final String TYPE_SCHEDULE = "schedule";
	public static final String TYPE_COUNTDOWN = "countdown";
	public static final String TYPE_NOTIFICATION = "notification";

	/**
	 * The SerializedName values make Gson write the lowercase action names shown in the example.
	 */
	public enum ChangesAction
	{
		@SerializedName("create") CREATE,
		@SerializedName("update") UPDATE,
		@SerializedName("delete") DELETE
	}

	/**
	 * One action on one object. Kept with the user while it waits for a push, hence Serializable
	 * and exposed.
	 */
	public static class Change implements Serializable
	{
		@Expose
		@SerializedName("action") private ChangesAction action;

		@Expose
		@SerializedName("type") private String type;

		/**
		 * Zero when the item has no location, as returned by locationOf.
		 */
		@Expose
		@SerializedName("location_avid") private long locationAviId;

		@Expose
		@SerializedName("avid") private long aviId;

		/**
		 * createPendingPushChanges may raise this to true; the remote-control state factories
		 * always pass false.
		 */
		@Expose
		@SerializedName("mesh_active") private boolean meshActive;

		@Expose
		@SerializedName("data") private Map<String, Object> data;

		/**
		 * Leaves data null, unlike the full constructor, which replaces a null map with an empty
		 * one.
		 */
		public Change()
		{
		}

		public Change(ChangesAction action, String type, long locationAviId, long aviId, boolean meshActive, Map<String, Object> data)
		{
			this.action = action;
			this.type = type;
			this.locationAviId = locationAviId;
			this.aviId = aviId;
			this.meshActive = meshActive;
			// An empty map here lets callers such as sceneStateChanges put extra keys into
			// getData() without a null check.
			this.data = data != null ? data : Maps.<String, Object>newHashMap();
		}

		public ChangesAction getAction()
		{
			return action;
		}

		public String getType()
		{
			return type;
		}

		public long getLocationAviId()
		{
			return locationAviId;
		}

		public void setLocationAviId(long locationAviId)
		{
			this.locationAviId = locationAviId;
		}

		public long getAviId()
		{
			return aviId;
		}

		public boolean isMeshActive()
		{
			return meshActive;
		}

		public void setMeshActive(boolean meshActive)
		{
			this.meshActive = meshActive;
		}

		/**
		 * Returns the live map, so a put on it changes what is pushed.
		 */
		public Map<String, Object> getData()
		{
			return data;
		}

		@Override
		public String toString()
		{
			// Example: an update of device 12 in location 3 prints as "UPDATE device#12@3
			// {name=Porch}".
			return action + " " + type + "#" + aviId + "@" + locationAviId + " " + data;
		}
	}

	/**
	 * Zero unless setLastUpdate is called; none of the factories here set it.
	 */
	@Expose
	@SerializedName("updated_at") private long lastUpdate;

	@Expose
	@SerializedName("changes") private List<Change> changes = Lists.newArrayList();

	public PushChanges()
	{
	}

	/**
	 * Used by single, so each factory result built that way holds exactly one change.
	 */
	private PushChanges(Change change)
	{
		changes.add(change);
	}

	public List<Change> getChanges()
	{
		return changes;
	}

	public void setChanges(List<Change> changes)
	{
		// A null list is replaced by an empty one, so later adds and updateChanges still work.
		this.changes = changes != null ? changes : Lists.<Change>newArrayList();
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Appends the changes of other after these (null adds nothing).
	 */
	public void updateChanges(PushChanges other)
	{
		if (other != null && other.getChanges() != null)
		{
			// The same Change objects are added, not copies, and the lastUpdate of other is
			// ignored.
			changes.addAll(other.getChanges());
		}
	}

	@Override
	public String toString()
	{
		// Only the changes are printed, not lastUpdate.
		return "PushChanges{" + changes + "}";
	}

	// region helpers

	private static long locationOf(Item item)
	{
		// Zero for a null item or for an item without a location.
		return item != null && item.getLocation() != null ? item.getLocation().getAviId() : 0;
	}

	private static String typeOf(Item item)
	{
		// Any tag other than DEVICE, GROUP, SCENE or CONTROLLER falls through to the rab type.
		switch (item.getTypeTag())
		{
			case DEVICE:
				return TYPE_DEVICE;
			case GROUP:
				return TYPE_GROUP;
			case SCENE:
				return TYPE_SCENE;
			case CONTROLLER:
				return TYPE_CONTROLLER;
			default:
				return TYPE_RAB;
		}
	}

	private static PushChanges single(ChangesAction action, String type, long locationAviId, long aviId, boolean meshActive, Map<String, Object> data)
	{
		return new PushChanges(new Change(action, type, locationAviId, aviId, meshActive, data));
	}

	/**
	 * Builds one state entry; e.g. feature("dim", 80) gives {feature: dim, payload: [80]}, and a
	 * call with no payload values gives an empty list.
	 */
	private static Map<String, Object> feature(String feature, Integer... payload)
	{
		Map<String, Object> state = Maps.newHashMap();
		state.put("feature", feature);
		state.put("payload", Lists.newArrayList(payload));
		return state;
	}

	/**
	 * Name, picture and location, common to every item.
	 */
	private static Map<String, Object> unitData(Item item)
	{
		// The item's avid is also put inside data, next to the change's own avid field.
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", item.getAviId());
		data.put("name", item.getName());
		if (item.getPictureURL() != null)
		{
			// thumbnail is sent only when the item has a picture URL.
			data.put("thumbnail", item.getPictureURL());
		}
		data.put("location_avid", locationOf(item));
		return data;
	}

	private static void putHardware(Map<String, Object> data, HardwareDescriptorable hardwareDescriptorable)
	{
		// Without a hardware descriptor nothing is added, so the change carries no MAC address,
		// codes or versions.
		HardwareDescriptor hd = hardwareDescriptorable.getHardwareDescriptor();
		if (hd == null)
		{
			return;
		}
		data.put("mac_address", hd.getMacAddress());
		data.put("vendor_code", hd.getVendor());
		data.put("product_code", hd.getProductID());
		if (hd.getFirmwares() != null)
		{
			data.put("versions", Lists.newArrayList(hd.getFirmwares()));
		}
		if (hd.getMeshStatus() != null)
		{
			data.put("mesh_status", hd.getMeshStatus().toString());
		}
	}

	/**
	 * The power and dim state of an operable item, in the server's state format.
	 */
	private static List<Map<String, Object>> stateOf(OperableItem item)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		// Without operations the state is empty, even if the item supports power or dim.
		if (item.getOperations() == null)
		{
			return state;
		}
		if (item.supportPower())
		{
			// Power goes as 1 for on and 0 for off.
			state.add(feature("on_off", item.isOn() ? 1 : 0));
		}
		if (item.supportDim())
		{
			state.add(feature("dim", item.dim()));
		}
		return state;
	}

	private static List<Long> scheduleIds(OperableItem item)
	{
		List<Long> ids = Lists.newArrayList();
		if (item.getSchedules() != null)
		{
			for (Schedule schedule : item.getSchedules())
			{
				ids.add(schedule.getAviId());
			}
		}
		return ids;
	}

	/**
	 * Adds the favorite position, the schedule ids and the current power and dim state to the
	 * common unit data.
	 */
	private static Map<String, Object> operableData(OperableItem item)
	{
		Map<String, Object> data = unitData(item);
		data.put("favorite", item.getFavoritePosition());
		data.put("schedules", scheduleIds(item));
		data.put("state", stateOf(item));
		return data;
	}

	/**
	 * The edits of an item since it was last synced (its ChangesListener original); the item's
	 * current state becomes the new original.
	 */
	private static Map<String, Object> diffAndRegister(Item item)
	{
		Map<String, Object> diff = Maps.newHashMap();
		// The original is read before register, because register makes the current state the new
		// original; in the other order the diff would compare the item with itself.
		Item original = ChangesListener.getInstance().getOriginal(item);
		// With no registered original the diff stays empty, so an update then carries only the
		// full data.
		if (original != null)
		{
			Map<String, Object> changes = item.getChanges(original);
			if (changes != null)
			{
				diff.putAll(changes);
			}
		}
		ChangesListener.getInstance().register(item);
		return diff;
	}

	/**
	 * The state of one scene member, from its operations, in the server's state format.
	 */
	private static List<Map<String, Object>> memberState(SceneMember member)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		if (member.getOperations() == null)
		{
			return state;
		}
		// Each operation adds one entry, in the member's order; types not handled below add
		// nothing.
		for (Operation operation : member.getOperations())
		{
			switch (operation.getType())
			{
				case POWER:
					// Any positive power value counts as on.
					state.add(feature("on_off", operation.get() > 0 ? 1 : 0));
					break;
				case DIMMING:
					state.add(feature("dim", operation.get()));
					break;
				case FAN_SPEED:
					state.add(feature("fan", operation.get()));
					break;
				case COLOR:
					// A COLOR operation is expected to be a ColorOperation; its color mode picks
					// the feature.
					ColorOperation color = (ColorOperation) operation;
					int value = color.get();
					if (color.isColorModeRGB())
					{
						// value packs red, green and blue in its three low bytes; e.g. 0xFF8000
						// gives [255, 128, 0].
						state.add(feature("rgb", (value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff));
					}
					else if (color.isColorModeRGBW())
					{
						// The same bytes as rgb, with the separate white value appended.
						state.add(feature("rgbw", (value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff, color.getWhiteRGBWValue()));
					}
					else if (color.isColorModeHSCCT())
					{
						// A hue in 0..359 is scaled to 0..255; e.g. 180 gives round(180 / 359 *
						// 255) = 128. The CCT is split into a high and a low byte, so 2700
						// (0x0A8C) gives 10 and 140.
						int hue = (int) Math.round(value / 359.0D * 255.0D);
						int cct = color.getCCT();
						state.add(feature("hs_cct", hue, color.getSaturationValue(), (cct >> 8) & 0xff, cct & 0xff));
					}
					else
					{
						// Otherwise the second and lowest bytes of value go as the white payload;
						// e.g. 0x1234 gives [18, 52].
						state.add(feature("white", (value >> 8) & 0xff, value & 0xff));
					}
					break;
				default:
					break;
			}
		}
		return state;
	}

	private static Map<String, Object> transitionData(Transition transition)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("duration", transition.getDuration());
		data.put("active", transition.isTransitionEnabled());
		if (transition.getSelectedTransition() != null)
		{
			// start_mode is left out when no transition is selected.
			data.put("start_mode", transition.getSelectedTransition().getDescription());
		}
		data.put("target_scene_avid", transition.getTargetSceneId());
		return data;
	}

	private static Map<String, Object> targetData(ControlledAction controlledAction, boolean remove)
	{
		Map<String, Object> target = Maps.newHashMap();
		target.put("index", controlledAction.getIndex());
		// avid 0 removes whatever the controller had at this index.
		target.put("avid", remove ? 0 : controlledAction.getTarget());
		// Targets are typed as devices here; updateSceneControllerAssociationData retypes them as
		// scenes.
		target.put("type", TYPE_DEVICE);
		return target;
	}

	private static Map<String, Object> controllerData(Controller controller)
	{
		Map<String, Object> data = unitData(controller);
		putHardware(data, controller);
		ControllerConfiguration configuration = controller.getControllerConfiguration();
		// Without a configuration or a configuration type, no association or configuration keys
		// are added.
		if (configuration != null && configuration.getType() != null)
		{
			// The configuration type picks the builder; any type not named here falls back to the
			// single-target association.
			switch (configuration.getType())
			{
				case MC_WONG_SENSOR:
					data.putAll(createMcWongSensorControllerAssociationData(controller));
					break;
				case ECO_SENSOR:
					data.putAll(createEcoSensorControllerAssociationData(controller));
					break;
				case CREE_BACKLIGHT:
					data.putAll(createCreeBacklightControllerAssociationData(controller));
					break;
				case SCENE_CONTROLLER:
					data.putAll(createControllerConfigurationData(controller, controller.getOperableItem()));
					break;
				default:
					data.putAll(createControllerAssociationData(controller.getOperableItem()));
					break;
			}
		}
		// targets is sent only when the controller has at least one controlled action.
		if (controller.getControlledActions() != null && !controller.getControlledActions().isEmpty())
		{
			List<Map<String, Object>> targets = Lists.newArrayList();
			for (ControlledAction controlledAction : controller.getControlledActions())
			{
				targets.add(targetData(controlledAction, false));
			}
			data.put("targets", targets);
		}
		return data;
	}

	private static Map<String, Object> rabData(Rab rab)
	{
		Map<String, Object> data = unitData(rab);
		putHardware(data, rab);
		if (rab.getSsid() != null)
		{
			data.put("ssid", rab.getSsid());
		}
		if (rab.getAuthenticationMethod() != null)
		{
			// The method goes as its enum ordinal, so reordering that enum's constants changes the
			// number sent.
			data.put("authentication_method", rab.getAuthenticationMethod().ordinal());
		}
		return data;
	}

	private static Map<String, Object> deviceData(Device device)
	{
		Map<String, Object> data = operableData(device);
		putHardware(data, device);
		Map<String, Object> configurations = Maps.newHashMap();
		Map<String, Object> dim = Maps.newHashMap();
		// The dim trims are always sent; the speaker block is sent only when the mode is not -1.
		dim.put("high", device.getHighTrim());
		dim.put("low", device.getLowTrim());
		configurations.put("dim", dim);
		if (device.getSpeakerMode() != -1)
		{
			Map<String, Object> speaker = Maps.newHashMap();
			speaker.put("mode", device.getSpeakerMode());
			configurations.put("speaker", speaker);
		}
		data.put("configurations", configurations);
		return data;
	}

	private static Map<String, Object> groupData(Group group)
	{
		Map<String, Object> data = operableData(group);
		List<Long> devices = Lists.newArrayList();
		// Sends only the avids of the group's devices.
		for (Device device : group.getDevices())
		{
			devices.add(device.getAviId());
		}
		data.put("devices", devices);
		return data;
	}

	private static Map<String, Object> sceneData(Scene scene)
	{
		Map<String, Object> data = operableData(scene);
		List<Map<String, Object>> members = Lists.newArrayList();
		// Every member is written as an "add" entry with its full state, so the server receives
		// the whole member list.
		for (SceneMember member : scene.getMembers())
		{
			updateSceneMember(member, "add", members);
		}
		data.put("members", members);
		if (scene.getTransition() != null)
		{
			data.put("transition", transitionData(scene.getTransition()));
		}
		return data;
	}

	private static Map<String, Object> locationData(Location location)
	{
		// Location data does not go through unitData, so it has no thumbnail or location_avid key.
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", location.getAviId());
		data.put("name", location.getName());
		if (location.hasCoordinate())
		{
			// Latitude and longitude are both left out when the location has no coordinate.
			data.put("latitude", location.getCoordinate().getLatitude());
			data.put("longitude", location.getCoordinate().getLongitude());
		}
		data.put("timezone", location.getTimeZoneOffset());
		data.put("dst", location.getDstOffset());
		data.put("ttl_value", location.getTtlValue());
		if (location.getPassphrase() != null)
		{
			// passphrase is sent only when it is set.
			data.put("passphrase", location.getPassphrase());
		}
		return data;
	}

	private static String timeText(Object time)
	{
		// The server receives the time object's toString text; null stays null.
		return time != null ? time.toString() : null;
	}

	private static String sunText(SunsetSunriseType type)
	{
		// START maps to "start", END to "end", and anything else, null included, to null.
		if (type == SunsetSunriseType.START)
		{
			return "start";
		}
		if (type == SunsetSunriseType.END)
		{
			return "end";
		}
		return null;
	}

	private static Map<String, Object> scheduleData(Schedule schedule)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("schedule_id", schedule.getAviId());
		data.put("name", schedule.getName());
		List<String> days = Lists.newArrayList();
		if (schedule.getDays() != null)
		{
			for (Day day : schedule.getDays())
			{
				days.add(day.getAbbreviation());
			}
		}
		data.put("days", days);
		// dim is sent only when it is set and not negative; a negative value leaves the key out.
		if (schedule.getDimValue() != null && schedule.getDimValue() >= 0)
		{
			data.put("dim", schedule.getDimValue());
		}
		// Any OnOffMode other than ON or OFF, null included, goes as "on_off".
		String mode = "on_off";
		if (schedule.getOnOffMode() == Schedule.OnOffMode.ON)
		{
			mode = "on";
		}
		else if (schedule.getOnOffMode() == Schedule.OnOffMode.OFF)
		{
			mode = "off";
		}
		data.put("mode", mode);
		// The range keeps all four keys even when their values are null.
		Map<String, Object> range = Maps.newHashMap();
		range.put("start", timeText(schedule.getEffectiveStartTime()));
		range.put("end", timeText(schedule.getEffectiveEndTime()));
		range.put("sunrise", sunText(schedule.getSunrise()));
		range.put("sunset", sunText(schedule.getSunset()));
		data.put("range", range);
		return data;
	}

	private static Map<String, Object> notificationData(AviOnLocalNotification notification)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", notification.getAviId());
		if (notification.getCode() != null)
		{
			data.put("code", notification.getCode().getCodeValue());
		}
		if (notification.getLevel() != null)
		{
			data.put("level", notification.getLevel().getLevel());
		}
		if (notification.getStatus() != null)
		{
			// The status goes as its enum name in lower case.
			data.put("status", notification.getStatus().name().toLowerCase());
		}
		if (notification.getAction() != null)
		{
			// The action map is copied, so later edits to the notification's map do not alter the
			// change.
			data.put("action", Maps.newHashMap(notification.getAction()));
		}
		if (notification.getTarget() != null)
		{
			data.put("target", targetItemData(notification.getTarget()));
		}
		if (notification.getTargets() != null)
		{
			List<Map<String, Object>> targets = Lists.newArrayList();
			for (TargetItem target : notification.getTargets())
			{
				targets.add(targetItemData(target));
			}
			data.put("targets", targets);
		}
		return data;
	}

	private static Map<String, Object> targetItemData(TargetItem target)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", target.getTargetId());
		if (target.getTargetType() != null)
		{
			data.put("type", target.getTargetType().getType());
		}
		return data;
	}

	private static Map<String, Object> countdownData(OperableItem item, String action)
	{
		Map<String, Object> data = Maps.newHashMap();
		// The countdown is keyed by the item itself: id and target_avid are both the item's avid.
		data.put("id", item.getAviId());
		data.put("target_type", typeOf(item));
		data.put("target_avid", item.getAviId());
		data.put("action", action);
		// stimer and remaining are sent only while the item has a countdown.
		if (item.getCountdown() != null)
		{
			data.put("stimer", item.getCountdown().getStimer());
			data.put("remaining", item.getCountdown().getRemaining());
		}
		return data;
	}

	private static PushChanges stateChange(OperableItem item, boolean meshActive, List<Map<String, Object>> state)
	{
		// The data holds only the state list, with no name or other fields.
		Map<String, Object> data = Maps.newHashMap();
		data.put("state", state);
		return single(ChangesAction.UPDATE, typeOf(item), locationOf(item), item.getAviId(), meshActive, data);
	}

	private static PushChanges itemChanges(ChangesAction action, Item item, boolean meshActive, Map<String, Object> fullData)
	{
		Map<String, Object> data;
		// A delete ignores fullData and sends just the avid, and the item stops being tracked.
		if (action == ChangesAction.DELETE)
		{
			data = Maps.newHashMap();
			data.put("avid", item.getAviId());
			ChangesListener.getInstance().unregister(item);
		}
		else if (action == ChangesAction.UPDATE)
		{
			// The diff is merged after the full data, so a key present in both takes the diff's
			// value; fullData itself is modified.
			data = fullData;
			// Diff fields (scene members, controller targets) say what was added or removed.
			data.putAll(diffAndRegister(item));
		}
		else
		{
			data = fullData;
			// A create registers the item, so a later update can diff against this state.
			ChangesListener.getInstance().register(item);
		}
		return single(action, typeOf(item), locationOf(item), item.getAviId(), meshActive, data);
	}

	// endregion

	// region items

	public static PushChanges createPushChanges(ChangesAction action, Device device, boolean meshActive)
	{
		// For a delete no data is built, since itemChanges does not use it; the overloads below do
		// the same.
		return itemChanges(action, device, meshActive, action == ChangesAction.DELETE ? null : deviceData(device));
	}

	public static PushChanges createPushChanges(ChangesAction action, Group group, boolean meshActive)
	{
		return itemChanges(action, group, meshActive, action == ChangesAction.DELETE ? null : groupData(group));
	}

	public static PushChanges createPushChanges(ChangesAction action, Scene scene, boolean meshActive)
	{
		return itemChanges(action, scene, meshActive, action == ChangesAction.DELETE ? null : sceneData(scene));
	}

	public static PushChanges createPushChanges(ChangesAction action, Controller controller, boolean meshActive)
	{
		return itemChanges(action, controller, meshActive, action == ChangesAction.DELETE ? null : controllerData(controller));
	}

	public static PushChanges createPushChanges(ChangesAction action, Rab rab, boolean meshActive)
	{
		return itemChanges(action, rab, meshActive, action == ChangesAction.DELETE ? null : rabData(rab));
	}

	public static PushChanges createPushChanges(ChangesAction action, Location location, boolean meshActive)
	{
		// Location changes skip ChangesListener. The location's avid serves as the change's
		// location, its object and the data avid, for a delete too.
		Map<String, Object> data = action == ChangesAction.DELETE ? Maps.<String, Object>newHashMap() : locationData(location);
		data.put("avid", location.getAviId());
		return single(action, TYPE_LOCATION, location.getAviId(), location.getAviId(), meshActive, data);
	}

	/**
	 * Changes of any item, by its type.
	 */
	public static PushChanges createPushChanges(ChangesAction action, Item item, boolean meshActive)
	{
		// Dispatches by type tag; any tag not named here is handled as a RAB, so the item must
		// then be a Rab.
		switch (item.getTypeTag())
		{
			case DEVICE:
				return createPushChanges(action, (Device) item, meshActive);
			case GROUP:
				return createPushChanges(action, (Group) item, meshActive);
			case SCENE:
				return createPushChanges(action, (Scene) item, meshActive);
			case CONTROLLER:
				return createPushChanges(action, (Controller) item, meshActive);
			default:
				return createPushChanges(action, (Rab) item, meshActive);
		}
	}

	/**
	 * New firmware versions and mesh status of a device, controller or RAB.
	 */
	public static PushChanges createVersionPushChange(HardwareDescriptorable hardwareDescriptorable, boolean meshActive)
	{
		// The argument must also be an Item; the change holds only the avid and the hardware
		// fields.
		Item item = (Item) hardwareDescriptorable;
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", item.getAviId());
		putHardware(data, hardwareDescriptorable);
		return single(ChangesAction.UPDATE, typeOf(item), locationOf(item), item.getAviId(), meshActive, data);
	}

	/**
	 * The saved changes, to push again now: whether the mesh carried them is asked anew.
	 */
	public static PushChanges createPendingPushChanges(List<Change> pendingChanges, AviOnSession session)
	{
		PushChanges pushChanges = new PushChanges();
		boolean meshActive = false;
		try
		{
			// Any failure while asking the service counts as the mesh being inactive.
			meshActive = session != null && session.getBluetoothLeService() != null && session.getBluetoothLeService().isMeshActive();
		}
		catch (Exception e)
		{
			meshActive = false;
		}
		// A null list gives a push with no changes.
		if (pendingChanges != null)
		{
			for (Change change : pendingChanges)
			{
				// A change that went over the mesh when it was made stays so.
				change.setMeshActive(change.isMeshActive() || meshActive);
				// The saved Change objects themselves are modified and added, not copies; e.g. a
				// change saved with false is pushed with true when the mesh is active now.
				pushChanges.getChanges().add(change);
			}
		}
		return pushChanges;
	}

	// endregion

	// region schedules

	/**
	 * The schedules of an item: the item's "schedules" list carries its schedule ids. With
	 * applyToAll, the items that gained or lost a schedule (newSchedules, oldSchedules) are sent
	 * too.
	 */
	public static PushChanges associateSchedules(OperableItem operableItem, boolean meshActive, Set<OperableItem> newSchedules,
			Set<OperableItem> oldSchedules, boolean applyToAll, Location location)
	{
		PushChanges pushChanges = new PushChanges();
		// The item's own association always comes first, followed by the items in newSchedules,
		// then those in oldSchedules.
		pushChanges.getChanges().add(scheduleAssociation(operableItem, meshActive, location));
		if (applyToAll)
		{
			for (Collection<OperableItem> others : Lists.newArrayList(newSchedules, oldSchedules))
			{
				if (others == null) continue;
				for (OperableItem other : others)
				{
					// Null entries, and the item itself matched by avid, are skipped.
					if (other != null && other.getAviId() != operableItem.getAviId())
					{
						pushChanges.getChanges().add(scheduleAssociation(other, meshActive, location));
					}
				}
			}
		}
		return pushChanges;
	}

	private static Change scheduleAssociation(OperableItem item, boolean meshActive, Location location)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", item.getAviId());
		data.put("schedules", scheduleIds(item));
		// A given location overrides the item's own; without one, the item's location is used, or
		// 0 if it has none.
		long locationAviId = location != null ? location.getAviId() : locationOf(item);
		return new Change(ChangesAction.UPDATE, typeOf(item), locationAviId, item.getAviId(), meshActive, data);
	}

	public static PushChanges createScheduleChanges(Schedule schedule, boolean meshActive)
	{
		// Location 0 when the schedule has none; scheduleData carries the full schedule.
		long locationAviId = schedule.getLocation() != null ? schedule.getLocation().getAviId() : 0;
		return single(ChangesAction.CREATE, TYPE_SCHEDULE, locationAviId, schedule.getAviId(), meshActive, scheduleData(schedule));
	}

	public static PushChanges updateScheduleChanges(Schedule schedule, boolean meshActive)
	{
		long locationAviId = schedule.getLocation() != null ? schedule.getLocation().getAviId() : 0;
		return single(ChangesAction.UPDATE, TYPE_SCHEDULE, locationAviId, schedule.getAviId(), meshActive, scheduleData(schedule));
	}

	public static PushChanges deleteScheduleChanges(Schedule schedule, Location location, boolean meshActive)
	{
		// A delete sends only schedule_id; its location comes from the argument, or 0 when that is
		// null.
		Map<String, Object> data = Maps.newHashMap();
		data.put("schedule_id", schedule.getAviId());
		long locationAviId = location != null ? location.getAviId() : 0;
		return single(ChangesAction.DELETE, TYPE_SCHEDULE, locationAviId, schedule.getAviId(), meshActive, data);
	}

	/**
	 * Marks the location's schedules as migrated to the v2 format, with the location's migration
	 * stamp.
	 */
	public static PushChanges migrateScheduleLocationUpdateChange(Location location, boolean meshActive)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", location.getAviId());
		// The location's migration stamp is sent as schedules_v2_migrated_with.
		data.put("schedules_v2_migrated_with", location.getScheduleMigratedOn());
		return single(ChangesAction.UPDATE, TYPE_LOCATION, location.getAviId(), location.getAviId(), meshActive, data);
	}

	// endregion

	// region countdowns, notifications, favorites, ttl

	public static PushChanges createCountdownChanges(OperableItem item, boolean meshActive)
	{
		// Countdown creates and deletes use the item's avid as the object id; countdownData also
		// repeats the action as text.
		return single(ChangesAction.CREATE, TYPE_COUNTDOWN, locationOf(item), item.getAviId(), meshActive, countdownData(item, "create"));
	}

	public static PushChanges deleteCountdownChanges(OperableItem item, boolean meshActive)
	{
		return single(ChangesAction.DELETE, TYPE_COUNTDOWN, locationOf(item), item.getAviId(), meshActive, countdownData(item, "delete"));
	}

	public static PushChanges createLocalNotificationChanges(AviOnLocalNotification notification, boolean meshActive)
	{
		// The notification's own location id is used, not one taken from an item.
		return single(ChangesAction.CREATE, TYPE_NOTIFICATION, notification.getLocationId(), notification.getAviId(), meshActive, notificationData(notification));
	}

	public static PushChanges updateLocalNotificationChanges(AviOnLocalNotification notification, boolean meshActive)
	{
		return single(ChangesAction.UPDATE, TYPE_NOTIFICATION, notification.getLocationId(), notification.getAviId(), meshActive, notificationData(notification));
	}

	public static PushChanges deleteLocalNotificationChanges(AviOnLocalNotification notification, boolean meshActive)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", notification.getAviId());
		// A delete carries only the avid.
		return single(ChangesAction.DELETE, TYPE_NOTIFICATION, notification.getLocationId(), notification.getAviId(), meshActive, data);
	}

	/**
	 * Favorite positions of the given items (0 for an item that is no favorite).
	 */
	public static PushChanges updateFavorites(List<OperableItem> favorites, boolean meshActive)
	{
		PushChanges pushChanges = new PushChanges();
		if (favorites != null)
		{
			for (OperableItem item : favorites)
			{
				Map<String, Object> data = Maps.newHashMap();
				data.put("avid", item.getAviId());
				data.put("favorite", item.getFavoritePosition());
				// Each item gets its own update change, holding just avid and favorite, in list
				// order.
				pushChanges.getChanges().add(new Change(ChangesAction.UPDATE, typeOf(item), locationOf(item), item.getAviId(), meshActive, data));
			}
		}
		return pushChanges;
	}

	public static PushChanges updateTTLChanges(int ttl, long locationId, boolean meshActive)
	{
		Map<String, Object> data = Maps.newHashMap();
		data.put("avid", locationId);
		data.put("ttl_value", ttl);
		// locationId serves as both the change's location and its object avid.
		return single(ChangesAction.UPDATE, TYPE_LOCATION, locationId, locationId, meshActive, data);
	}

	// endregion

	// region state (remote control through the server)

	public static PushChanges powerStateChanges(OperableItem item, boolean on)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		state.add(feature("on_off", on ? 1 : 0));
		// Remote-control states are sent with meshActive false, so the server has to carry them.
		return stateChange(item, false, state);
	}

	public static PushChanges dimStateChanges(int value, OperableItem item)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		state.add(feature("dim", value));
		return stateChange(item, false, state);
	}

	/**
	 * mode is the state feature ("rgb", "rgbw", "white", "hs_cct"), values its payload.
	 */
	public static PushChanges colorStateChanges(OperableItem item, String mode, List<Integer> values)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		// A null value list gives an empty payload; e.g. mode "rgb" with [255, 0, 0] gives the
		// payload [255, 0, 0].
		state.add(feature(mode, values != null ? values.toArray(new Integer[0]) : new Integer[0]));
		return stateChange(item, false, state);
	}

	public static PushChanges candlelight(OperableItem item, List<Integer> hsAndCct)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		// The same shape as colorStateChanges, with the fixed feature candlelight.
		state.add(feature("candlelight", hsAndCct != null ? hsAndCct.toArray(new Integer[0]) : new Integer[0]));
		return stateChange(item, false, state);
	}

	/**
	 * A scene started or stopped; the payload is the action's index as the mesh sends it.
	 */
	public static PushChanges sceneStateChanges(OperableItem item, BluetoothLeService.SceneAction action, boolean meshActive)
	{
		List<Map<String, Object>> state = Lists.newArrayList();
		// The payload is the action's ordinal, so the declaration order of SceneAction fixes the
		// number sent.
		state.add(feature("on_off", action.ordinal()));
		PushChanges pushChanges = stateChange(item, meshActive, state);
		// get(0) is the one change that stateChange made; scene_action adds the action's name in
		// lower case.
		pushChanges.getChanges().get(0).getData().put("scene_action", action.name().toLowerCase());
		return pushChanges;
	}

	// endregion

	// region controller and scene data (used by the domain's getChanges)

	/**
	 * A generic controller drives one item at index 1.
	 */
	public static Map<String, Object> createControllerAssociationData(OperableItem operableItem)
	{
		Map<String, Object> data = Maps.newHashMap();
		// Without a target item, target_avid 0 is sent and target_type is left out.
		if (operableItem != null)
		{
			data.put("target_type", typeOf(operableItem));
			data.put("target_avid", operableItem.getAviId());
		}
		else
		{
			data.put("target_avid", 0);
		}
		return data;
	}

	public static Map<String, Object> createMcWongSensorControllerAssociationData(Controller controller)
	{
		Map<String, Object> data = createControllerAssociationData(controller.getOperableItem());
		// configuration must not be null here; controllerData calls this only when it is set.
		ControllerConfiguration configuration = controller.getControllerConfiguration();
		Map<String, Object> config = Maps.newHashMap();
		config.put("motion_level", configuration.getInitialDimming());
		config.put("time_delay_1", configuration.getInitialDelay());
		config.put("dim_level", configuration.getFinalDimming());
		config.put("time_delay_2", configuration.getFinalDelay());
		config.put("sensitivity", configuration.getSensitivity());
		config.put("lower_level", configuration.getLowerLimit());
		config.put("upper_level", configuration.getUpperLimit());
		data.put("configuration", config);
		return data;
	}

	public static Map<String, Object> createEcoSensorControllerAssociationData(Controller controller)
	{
		Map<String, Object> data = createControllerAssociationData(controller.getOperableItem());
		ControllerConfiguration configuration = controller.getControllerConfiguration();
		Map<String, Object> config = Maps.newHashMap();
		// event_1 takes the duration, the initial dim and the CCT; event_2 takes the standby
		// duration, dim and CCT.
		config.put("active", configuration.isActive());
		config.put("event_1_duration", configuration.getDuration());
		config.put("event_1_dim", configuration.getInitialDimming());
		config.put("event_1_cct", configuration.getCct());
		config.put("event_2_duration", configuration.getStandByDuration());
		config.put("event_2_dim", configuration.getStandByDim());
		config.put("event_2_cct", configuration.getStandbyCCT());
		config.put("event_2_active", configuration.isEvent2Active());
		config.put("daylight_mode", configuration.isDuskToDawnActive());
		config.put("motion_sensitivity", configuration.getMotionSensitivity());
		config.put("lux_sensitivity", configuration.getPhotocell());
		data.put("configuration", config);
		return data;
	}

	public static Map<String, Object> createCreeBacklightControllerAssociationData(Controller controller)
	{
		Map<String, Object> data = createControllerAssociationData(controller.getOperableItem());
		ControllerConfiguration configuration = controller.getControllerConfiguration();
		Map<String, Object> config = Maps.newHashMap();
		// The backlight color goes both as a value and as its index, along with the intensity and
		// the on and tone switches.
		config.put("color", configuration.getBackgroundColor());
		config.put("color_index", configuration.getBackgroundColorIndex());
		config.put("intensity", configuration.getIntensity());
		config.put("active", configuration.isOn());
		config.put("tone", configuration.isToneOn());
		data.put("configuration", config);
		return data;
	}

	/**
	 * A scene controller: its preset mode; its targets go as "targets".
	 */
	public static Map<String, Object> createControllerConfigurationData(Controller controller, OperableItem operableItem)
	{
		Map<String, Object> data = createControllerAssociationData(operableItem);
		Map<String, Object> config = Maps.newHashMap();
		// Reads the configuration without a null check, so the controller must have one; only the
		// preset mode goes into it.
		config.put("preset_mode_enabled", controller.getControllerConfiguration().isPresetMode());
		data.put("configuration", config);
		return data;
	}

	/**
	 * Adds the target of a scene-controller button (avid 0 when removed) to scenes and returns it.
	 */
	public static Map<String, Object> updateSceneControllerAssociationData(ControlledAction controlledAction, List<Map<String, Object>> scenes, boolean remove)
	{
		// Builds the target as targetData does, then retypes it as a scene.
		Map<String, Object> target = targetData(controlledAction, remove);
		target.put("type", TYPE_SCENE);
		scenes.add(target);
		return target;
	}

	/**
	 * Adds a scene member entry (action "add", "update" or "remove", with its state) to members and
	 * returns it.
	 */
	public static Map<String, Object> updateSceneMember(SceneMember member, String action, List<Map<String, Object>> members)
	{
		Map<String, Object> entry = Maps.newHashMap();
		entry.put("avid", member.getOperableItemAviId());
		// type is set only when the member's item is available; avid comes from the member in
		// every case.
		if (member.getOperableItem() != null)
		{
			entry.put("type", typeOf(member.getOperableItem()));
		}
		entry.put("action", action);
		// A "remove" entry carries no state.
		if (!"remove".equals(action))
		{
			entry.put("state", memberState(member));
		}
		members.add(entry);
		return entry;
	}

	// endregion
}
