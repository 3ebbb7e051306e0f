/*
 * Models a controller device item: its hardware descriptor, its configuration, a set of controlled
 * actions, an optional operable item and its behaviors. Actions live in a hash set and are found,
 * replaced or removed by index or by target id. getChanges builds push data in three steps: it
 * adds descriptor changes, then association data chosen by configuration type, then the result of
 * diffing this object's actions against another Controller's. cloneSettingsFrom and clone give the
 * copy its own action set, so edits to one set do not show in the other.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.rest.PushChanges;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class Controller extends Item implements HardwareDescriptorable {
	/**
	 * Id given by the no-argument constructor when no device id is known.
	 */
	private static final int UNKNOWN_DEVICE_ID = -1;
	@Expose
	protected HardwareDescriptor hardwareDescriptor;
	protected UUID uuid;
	@Expose
	protected Set< ControlledAction > controlledActions = Sets.newHashSet();
	@Expose
	protected ControllerConfiguration controllerConfiguration;
	protected OperableItem operableItem;

	@Expose
	protected Set< Behavior > behaviors = Sets.newHashSet();

	//region Public Methods
	public Controller(UUID uuid, int hardwareType, int loadingSerialNumber, String firmware, Product product) {
		// The device id is the low 32 bits of the UUID's least significant half, widened back to
		// long, and it may be negative; for example low bits 0x0000000100000005 give 5.
		this((int) uuid.getLeastSignificantBits());
		this.uuid = uuid;

		// Replaces the empty descriptor made by the chained constructor; features and mesh status
		// stay null.
		createHardwareDescriptor(hardwareType, loadingSerialNumber, firmware);
	}

	public Controller() {
		this(UNKNOWN_DEVICE_ID);
	}

	public Controller(long aviId) {
		super(aviId);

		// Every constructor runs through here, so the configuration and descriptor start non-null,
		// which cloneSettingsFrom and canUseAsBridge rely on.
		controllerConfiguration = new ControllerConfiguration();
		hardwareDescriptor = new HardwareDescriptor();
		pictureID = null;
	}

	public void cloneSettingsFrom(@Nullable Controller controller) {
		if (controller != null) {
			// controlledActions becomes a copy of the source's set, so later edits to either one
			// leave the other alone. The configuration is copied into the existing object. A null
			// source changes nothing.
			controlledActions = Sets.newHashSet(controller.controlledActions);
			controllerConfiguration.copyConfigurationFrom(controller.getControllerConfiguration());

			// Only the set is new; the Behavior objects themselves are shared with the source.
			behaviors = Sets.newHashSet(controller.behaviors);
		}
	}

	public void addControlledItem(ControlledAction controlledAction) {
		// Removing first lets the new instance take the place of an equal one already stored,
		// since add alone would keep the old element.
		if (controlledActions.contains(controlledAction)) {
			controlledActions.remove(controlledAction);
		}

		controlledActions.add(controlledAction);
	}

	@Override
	public Map< String, Object > getChanges(ChangesObservable observable) {
		// With a null observable, only the parent's changes are returned.
		Map< String, Object > map = super.getChanges(observable);
		List< Map< String, Object > > scenes = Lists.newArrayList();

		if (observable != null) {
			// The observable must be a Controller, or the cast throws ClassCastException.
			Controller comparedWith = (Controller) observable;

			map.putAll(getHardwareDescriptor().getChanges());

			// The configuration type picks at most one kind of association data; any other type,
			// or a null type, adds none.
			if (ControllerConfiguration.Type.GENERIC.equals(controllerConfiguration.getType())) {
				map.putAll(PushChanges.createControllerAssociationData(operableItem));
			} else if (ControllerConfiguration.Type.MC_WONG_SENSOR.equals(controllerConfiguration.getType())) {
				map.putAll(PushChanges.createMcWongSensorControllerAssociationData(this));
			} else if (ControllerConfiguration.Type.ECO_SENSOR.equals(controllerConfiguration.getType())) {
				map.putAll(PushChanges.createEcoSensorControllerAssociationData(this));
			} else if (ControllerConfiguration.Type.CREE_BACKLIGHT.equals(controllerConfiguration.getType())) {
				map.putAll(PushChanges.createCreeBacklightControllerAssociationData(this));
			} else if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerConfiguration.getType())) {
				map.putAll(PushChanges.createControllerConfigurationData(comparedWith, operableItem));
			}

			for (ControlledAction controlledAction : this.controlledActions) {
				// An action present in both sets is sent only when its target differs from the
				// target of the equal action in the compared set. An action missing there is sent
				// as new, with false as the last argument.
				if (comparedWith.getControlledActions().contains(controlledAction)) {
					// Compared with the action of the same index and trigger, the one contains found.
					if (controlledAction.getTarget() != Iterables.find(comparedWith.getControlledActions(), Predicates.equalTo(controlledAction)).getTarget()) {
						map.put("targets", PushChanges.updateSceneControllerAssociationData(controlledAction, scenes, false));
					}
				} else {
					map.put("targets", PushChanges.updateSceneControllerAssociationData(controlledAction, scenes, false));
				}
			}

			// Actions found only in the compared set are sent with true as the last argument.
			for (ControlledAction controlledAction : comparedWith.getControlledActions()) {
				if (!this.controlledActions.contains(controlledAction)) {
					map.put("targets", PushChanges.updateSceneControllerAssociationData(controlledAction, scenes, true));
				}
			}

			// The same scenes list is passed to every call; when it is non-empty, it replaces
			// whatever value the loops last stored under targets.
			if (scenes.size() > 0) {
				map.put("targets", scenes);
			}
		}

		return map;
	}

	public void removeControlledItemAt(int index) {
		ControlledAction controlledAction = null;

		// HashSet order is unspecified, so if several actions share the index, which one is
		// removed is not fixed. No match leaves the set unchanged.
		for (ControlledAction ca : controlledActions) {
			if (index == ca.getIndex()) {
				controlledAction = ca;
				break;
			}
		}

		if (controlledAction != null) {
			controlledActions.remove(controlledAction);
		}
	}

	public void removeControlledItemById(long controlledItemReferenceId) {
		// Iterating a copy lets matching actions be removed from the live set without a
		// ConcurrentModificationException; every action with that target is removed.
		List< ControlledAction > controlledActionsForRemoval = Lists.newArrayList(controlledActions);

		for (ControlledAction ca : controlledActionsForRemoval) {
			if (controlledItemReferenceId == ca.getTarget()) {
				controlledActions.remove(ca);
			}
		}
	}



	@Override
	protected String makeDefaultName() {
		// For example, aviId 12 gives Controller #12.
		return "Controller #" + getAviId();
	}
	//endregion

	//region Getters & Setters
	@Override
	public UUID getUuid() {
		return uuid;
	}

	public void setBehaviors(Set< Behavior > behaviors) {
		// Keeps the caller's set itself, so later edits by either side are seen by both.
		this.behaviors = behaviors;
	}

	public Set< Behavior > getBehaviors() {
		return behaviors;
	}

	public Set< Behavior > getSortedBehaviors() {
		// Orders by aviId. The tree set counts behaviors with equal aviId as one, so only one of
		// them is kept.
		Set< Behavior > sortedBehaviors = Sets.newTreeSet(new OrderByID());

		sortedBehaviors.addAll(behaviors);

		return sortedBehaviors;
	}

	public void setControllerConfiguration(ControllerConfiguration controllerConfiguration) {
		this.controllerConfiguration = controllerConfiguration;
	}

	public ControllerConfiguration getControllerConfiguration() {
		return controllerConfiguration;
	}

	public void setOperableItem(OperableItem operableItem) {
		this.operableItem = operableItem;
	}

	public OperableItem getOperableItem() {
		return operableItem;
	}

	public boolean hasOperableItem() {
		return operableItem != null;
	}

	@Override
	public boolean isHardwareDescriptorable() {
		return true;
	}

	@Override
	public void createHardwareDescriptor(int hardwareType, int loadingSerialNumber, String firmware) {
		hardwareDescriptor = new HardwareDescriptor(hardwareType, loadingSerialNumber, firmware, null, null);
	}

	@Override
	public void createHardwareDescriptor(int hardwareType, int loadingSerialNumber, String firmware, String[] features, MeshStatus meshStatus) {
		hardwareDescriptor = new HardwareDescriptor(hardwareType, loadingSerialNumber, firmware, features, meshStatus);
	}

	//Method to determine if a adequate controller to act as bridge.
	@Override
	public boolean canUseAsBridge() {
		// Battery-powered hardware is not offered as a bridge.
		return !getHardwareDescriptor().isBatteryPowered();
	}

	@Override
	public HardwareDescriptor getHardwareDescriptor() {
		return hardwareDescriptor;
	}

	public Set< ControlledAction > getControlledActions() {
		return controlledActions;
	}

	public void setControlledActions(Set< ControlledAction > controlledActions) {
		this.controlledActions = controlledActions;
	}

	public ControlledAction getControlledItem(int index) {
		ControlledAction controlledAction = null;

		// Returns the first action found with the index, or null. With duplicates, the choice
		// follows hash set order.
		for (ControlledAction ca : controlledActions) {
			if (index == ca.getIndex()) {
				controlledAction = ca;
				break;
			}
		}

		return controlledAction;
	}

	@Override
	public Item.Tag getTypeTag() {
		return Item.Tag.CONTROLLER;
	}

	public void removeAllControlledItem() {
		controlledActions.clear();
	}

	public String getNextBehaviorName(Behavior behavior) {
		String copyOfName = behavior.getNaming();
		int highestNumber = 0;
		boolean flag = false;

		// Each behavior with the same naming is "naming" (number 0) or "naming N"; the counter
		// becomes one above the largest number taken. With no match the naming is returned
		// unchanged; otherwise a space and the counter are appended.
		for (Behavior entry : behaviors) {
			if (entry.getNaming().equals(behavior.getNaming())) {
				// The part of the name after the naming is read as the number. Example: naming
				// Scene with names Scene and Scene 2 gives 1 and 3, so the result is Scene 3. A
				// suffix that is not an integer throws NumberFormatException, and a name shorter
				// than its naming throws from substring.
				String suffix = entry.getName().substring(entry.getNaming().length()).trim();
				int next = (suffix.isEmpty() ? 0 : Integer.parseInt(suffix)) + 1;
				if (highestNumber < next) {
					highestNumber = next;
				}
				flag = true;
			}
		}
		if (flag) {
			copyOfName += " " + highestNumber;
		}
		return copyOfName;
	}

	public Behavior findBehavior(IdLocator callback) {
		// Linear scan that returns null when no behavior has the key's id.
		for (Behavior behavior : getBehaviors()) {
			if (callback.getKey() == behavior.getAviId()) {
				return behavior;
			}
		}

		return null;
	}
	//endregion

	private class OrderByID extends Ordering< Behavior > {
		@Override
		public int compare(Behavior lhs, Behavior rhs) {

			// A null behavior sorts as id 0.
			return Long.valueOf(lhs != null ? lhs.getAviId() : 0).compareTo(rhs != null ? rhs.getAviId() : 0);
		}
	}

	@Override
	public Object clone() throws java.lang.CloneNotSupportedException {
		Controller clone = (Controller) super.clone();

		// A fresh set is filled with the same actions, so the clone can add or remove actions
		// without changing this controller's set.
		clone.controlledActions = Sets.newHashSet();

		clone.controlledActions.addAll(controlledActions);

		return clone;
	}
}
