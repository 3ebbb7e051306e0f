/*
 * Answers, for the signed-in user and the current location, whether each app feature may be
 * offered, by reading capabilities from the session user's credentials. Most checks go through
 * checkCapabilities, which needs a current location and the BLE service. It then uses the local
 * capability while the mesh is active, or else the remote capability plus a RAB online in the
 * location. Simpler flags use checkCapability, which needs only authentication and the credential.
 * Item-based methods route on the item's type tag to the group, scene, controller or device
 * variant, and a few also require the external storage permission or accept the all-bridges-on-DFU
 * state.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.domain.Capability;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.PermissionsHelper;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * One shared instance per process, built through PermissionsManager_.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PermissionsManager {

	/**
	 * The role a user needs in the current location for an action (told in the permission error
	 * message).
	 */
	public enum Permission {
		ADMIN,
		USER
	}

	@RootContext
	protected Context context;

	@Bean
	protected AviOnSession session;

	private boolean checkCapabilities(Capability capability) {
		// With null as the remote capability, the remote branch depends on what
		// Credentials.hasCapability returns for null.
		return checkCapabilities(capability, null);
	}

	private boolean checkCapability(Capability capability) {
		// Short-circuits, so getUser is not reached when no user is signed in.
		return session.isAuthenticated() && getCredentials().hasCapability(capability);
	}

	private Credentials getCredentials() {
		return session.getUser().getCredentials();
	}

	private boolean isController(Item item) {
		// A null item is never a controller, group or scene, so the routing methods send null to
		// their device branch.
		return item != null && Item.Tag.CONTROLLER.equals(item.getTypeTag());
	}

	private boolean isGroup(Item item) {
		return item != null && Item.Tag.GROUP.equals(item.getTypeTag());
	}

	private boolean isScene(Item item) {
		return item != null && Item.Tag.SCENE.equals(item.getTypeTag());
	}


	public boolean hasGroupAccess() {
		// True if any one of create, edit or control passes.
		return isGroupCreateAvailable() || isGroupEditingAvailable()|| isGroupControlAvailable();
	}
	
    public boolean hasScenesAccess() {
        return isScenesCreateAvailable() || isScenesEditingAvailable() || isScenesControlAvailable();
    }

	public boolean isBridgeSettingsAvailable() {
		return checkCapability(Capability.BridgeSettings);
	}

	public boolean isClaimingAvailable(Item item) {
		// Anything that is not a controller, including null, is checked against device creation.
		return isController(item) ? isControllerCreateAvailable() : isDeviceCreateAvailable();
	}

	public boolean isConnectionTypeSettings() {
		return checkCapability(Capability.ConnectionTypeSettings);
	}

	public boolean isControlAvailable(OperableItem item) {
		// Group is tested before scene; every other item, null included, falls through to device
		// control.
		if ( isGroup(item) ) {
			return isGroupControlAvailable();
		} else if ( isScene(item) ) {
			return isScenesControlAvailable();
		} else {
			return isDeviceControlAvailable();
		}
	}

	public boolean isControllerCreateAvailable() {
		return checkCapabilities(Capability.ControllerCreate, Capability.ControllerCreateRemote);
	}

	public boolean isControllerEditingAvailable() {
		return checkCapabilities(Capability.ControllerEditing, Capability.ControllerEditingRemote);
	}

    public boolean isControllerUpgradingAvailable() {
        // When all bridges are on DFU the capability check is skipped, but storage permission is
        // still needed. Example: mesh off, no RAB online, all bridges on DFU, permission granted
        // gives true.
        return ( checkCapabilities(Capability.ControllerUpgrading, Capability.ControllerUpgradingRemote) || session.isAllBridgesOnDFU() ) &&
				PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

	public boolean isCountdownAvailable(OperableItem item) {
		if ( isGroup(item) ) {
			return isGroupCountdownAvailable();
		} else if ( isScene(item) ) {
			return isScenesCountdownAvailable();
		} else {
			return isDeviceCountdownAvailable();
		}
	}

	public boolean isDateTimeAutosyncAvailable() {
		// checkCapability methods ignore location, BLE and mesh state, so these can be true even
		// with no current location.
		return checkCapability(Capability.LocationDatetimeAutosync);
	}

	public boolean isDateTimeSyncAvailable() {
		return checkCapability(Capability.LocationDatetimeSync);
	}

	public boolean isDeveloperAvailable() {
		return checkCapabilities(Capability.Developer);
	}

	/**
	 * The user administers the location's Bluetooth speakers: the speaker configuration
	 * capability, over the mesh or remotely.
	 */
	public boolean isSpeakerAdminedForUser() {
		// Delegates unchanged, so both names always give the same answer.
		return isDeviceConfigurationBtSpeakerAvailable();
	}

	public boolean isDeviceConfigurationBtSpeakerAvailable() {
		return checkCapabilities(Capability.DeviceConfigBtSpeaker, Capability.DeviceConfigBtSpeakerRemote);
	}

	public boolean isDeviceConfigurationLumenPresetsAvailable() {
		return checkCapabilities(Capability.DeviceConfigLumenPresets, Capability.DeviceConfigLumenPresetsRemote);
	}

	public boolean isDeviceControlAvailable() {
		return checkCapabilities(Capability.DeviceControl, Capability.DeviceControlRemote);
	}

	public boolean isDeviceCountdownAvailable() {
		return checkCapabilities(Capability.DeviceCountdown, Capability.DeviceCountdownRemote);
	}

	public boolean isDeviceCreateAvailable() {
		return checkCapabilities(Capability.DeviceCreate, Capability.DeviceCreateRemote);
	}

	public boolean isDeviceEditingAvailable() {
		return checkCapabilities(Capability.DeviceEditing, Capability.DeviceEditingRemote);
	}

	// Always reports scheduling as available, regardless of capabilities
	public boolean isSchedulingAvailable() { return true; }
	
	public boolean isDeviceSchedulingAvailable() {
		return checkCapabilities(Capability.DeviceScheduling, Capability.DeviceSchedulingRemote);
	}

	public boolean isDeviceUpgradingAvailable() {
		return ( checkCapabilities(Capability.DeviceUpgrading, Capability.DeviceUpgradingRemote) || session.isAllBridgesOnDFU() ) &&
				PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
	}

	public boolean isDiagnoseAvailable() {
		return checkCapabilities(Capability.Diagnose);
	}

	public boolean isEditingAvailable(Item item) {
		// Group, then controller, then scene are tested; anything else, null included, uses device
		// editing.
		if ( isGroup(item) ) {
			return isGroupEditingAvailable();
		} else if ( isController(item) ) {
			return isControllerEditingAvailable();
		} else if ( isScene(item) ) {
			return isScenesEditingAvailable();
		} else {
			return isDeviceEditingAvailable();
		}
	}

	public boolean isFavoritesAvailable() {
		return checkCapability(Capability.Favorites);
	}

	public boolean isGroupControlAvailable() {
		return checkCapabilities(Capability.GroupControl, Capability.GroupControlRemote);
	}

	public boolean isGroupCountdownAvailable() {
		return checkCapabilities(Capability.GroupCountdown, Capability.GroupCountdownRemote);
	}

	public boolean isGroupCreateAvailable() {

		return checkCapabilities(Capability.GroupCreate, Capability.GroupCreateRemote);
	}

	public boolean isGroupEditingAvailable() {
		return checkCapabilities(Capability.GroupEditing, Capability.GroupEditingRemote);
	}

	public boolean isGroupLimit10() {
		// Checked separately from isGroupLimit20; nothing here stops both from being true at once.
		return checkCapability(Capability.GroupLimit10);
	}

	public boolean isGroupLimit20() {
		return checkCapability(Capability.GroupLimit20);
	}

	public boolean isGroupLiveDimAvailable() {
		return checkCapability(Capability.GroupLiveDim);
	}

	public boolean isGroupRepairAvailable() {
		return checkCapabilities(Capability.GroupRepair, Capability.GroupRepairRemote);
	}

	public boolean isGroupSchedulingAvailable() {
		return checkCapabilities(Capability.GroupScheduling, Capability.GroupSchedulingRemote);
	}

	public boolean isHighTrimmingAvailable() {
		return checkCapabilities(Capability.HighTrimming, Capability.HighTrimmingRemote);
	}

	public boolean isLocationStatusAutoreadAvailable() {
		return checkCapability(Capability.LocationStatusAutoread);
	}

	public boolean isLocationStatusReadAvailable() {
		return checkCapability(Capability.LocationStatusRead);
	}

	public boolean isLowTrimmingAvailable() {
		// No remote capability is given here, unlike isHighTrimmingAvailable.
		return checkCapabilities(Capability.LowTrimming);
	}

	public boolean isMeshReconnectAvailable() {
		return checkCapability(Capability.MeshReconnect);
	}

	public boolean isMultipleClaimingAvailable() {
		return checkCapability(Capability.MultipleClaiming);
	}

	public boolean isPresetModeAvailable() {
		return checkCapabilities(Capability.SceneControllerPreset, Capability.SceneControllerPresetRemote);
	}

	public boolean isRabEditingAvailable() {
		// RAB editing follows the device editing rules with no check of its own.
		return isDeviceEditingAvailable();
	}

	public boolean isRateAppAvailable() {
		return checkCapability(Capability.RateApp);
	}

	public boolean isRemoteLoggingAvailable() {
		// Needs both the Logging capability and storage permission at the time of the call.
		return checkCapability(Capability.Logging) && PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
	}

	public boolean isSceneLimit10() {
		return checkCapability(Capability.SceneLimit10);
	}

	public boolean isSceneLimit20() {
		return checkCapability(Capability.SceneLimit20);
	}

	public boolean isScenesControlAvailable() {
		return checkCapabilities(Capability.SceneControl, Capability.SceneControlRemote);
	}

	public boolean isScenesCountdownAvailable() {
		return checkCapabilities(Capability.SceneCountdown, Capability.SceneCountdownRemote);
	}

	public boolean isScenesCreateAvailable() {
		return checkCapabilities(Capability.SceneCreate, Capability.SceneCreateRemote);
	}

	public boolean isScenesEditingAvailable() {
		return checkCapabilities(Capability.SceneEditing, Capability.SceneEditingRemote);
	}

	public boolean isScenesSchedulingAvailable() {
		return checkCapabilities(Capability.SceneScheduling, Capability.SceneSchedulingRemote);
	}

	public boolean isScenesTransitionAvailable() {
		return checkCapabilities(Capability.SceneTransition, Capability.SceneTransitionRemote);
	}

	public boolean isScheduleAvailable(OperableItem item) {
		if ( isGroup(item) ) {
			return isGroupSchedulingAvailable();
		} else if ( isScene(item) ) {
			return isScenesSchedulingAvailable();
		} else {
			return isDeviceSchedulingAvailable();
		}
	}

	public boolean isScheduleCreationAvailable() {
		return checkCapabilities(Capability.ScheduleCreate, Capability.ScheduleCreateRemote);
	}

	public boolean isScheduleCreationAvailableRemote() {
		// Checks only the remote credential, with no location, BLE, mesh or RAB-online condition.
		return checkCapability(Capability.ScheduleCreateRemote);
	}

	public boolean isScheduleEditionAvailable() {
		return checkCapabilities(Capability.ScheduleEdit, Capability.ScheduleEditRemote);
	}

	public boolean isScheduleEditionAvailableRemote() {
		return checkCapability(Capability.ScheduleEditRemote);
	}

	public boolean isScheduleLimit10() {
		return checkCapability(Capability.ScheduleLimit10);
	}

	public boolean isScheduleLimit20() {
		return checkCapability(Capability.ScheduleLimit20);
	}

	public boolean isScheduleMigrationAvailable() {
		return checkCapability(Capability.LocationSchedulesAutomigration);
	}

	public boolean isScheduleRepairAvailable() {
		return checkCapabilities(Capability.ScheduleRepair, Capability.ScheduleRepairRemote);
	}

	public boolean isSortByNameAvailable() {
		return checkCapability(Capability.SortByName);
	}

	public boolean isUpgradeAvailable(Item item) {
		// Same routing as isClaimingAvailable: controllers are upgraded under the controller
		// rules, and every other item, null included, under the device rules.
		return isController(item) ? isControllerUpgradingAvailable() : isDeviceUpgradingAvailable();
	}

	public boolean isUpgradeAvailableForDFU(Item item) {
		// Checks only the local upgrading capability for the item's kind, without location, BLE,
		// mesh state, DFU state or storage permission.
		return checkCapability(isController(item) ? Capability.ControllerUpgrading : Capability.DeviceUpgrading);
	}

	public boolean isUseAlternativeConnection() {
		return checkCapability(Capability.UseAlternativeConnection);
	}

	public boolean isVisibleDimLevelAvailable() {
		return checkCapability(Capability.VisibleDimLevel);
	}

	/**
	 *  Check and call proper availability method
	 *  Mesh : check local permission
	 *  Remote : check server permission and that a RAB is online
	 *
	 */

	private boolean checkCapabilities(Capability capability, Capability remoteCapability) {
		// Example: location present, BLE service up, mesh inactive, user holds DeviceControlRemote
		// but no RAB is online gives false. With the mesh active, only the local DeviceControl
		// capability counts.
		return session.isCurrentLocationAvailable() && session.isBLEServiceAvailable() && (
				(session.getBluetoothLeService().isMeshActive() && checkCapability(capability)) ||
						(!session.getBluetoothLeService().isMeshActive() && checkCapability(remoteCapability) && session.getCurrentLocation().hasRabOnline()) );
	}
}
