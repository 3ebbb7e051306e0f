/*
 * Keeps the local model of locations, items, schedules and notifications in step with the cloud,
 * in both directions. Local edits become a PushChanges that pushChanges sends with sync stopped
 * and the base-class lock held. The response goes through updateModel to updateLocations, as do
 * pulled and regenerated change sets, and each location's CREATE, UPDATE and DELETE actions go to
 * one updater per kind of entity. Failed calls reach restExceptionHandler, which may refresh
 * credentials, queue the change as pending and broadcast MODEL_UPDATED or NO_CHANGES_APPLIED.
 * Shared state is the lock, the morePages cursor, the highest pending retry count and the user's
 * last update.
 */
package com.alvafen.app.changes;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeService.CountdownAction;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.event.ColorRemoteNotificationEvent;
import com.alvafen.app.ble.response.event.DimmingRemoteNotificationEvent;
import com.alvafen.app.favorites.FavoriteManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.ServerIssues;
import com.alvafen.app.login.ServerIssuesHandler;
import com.alvafen.app.login.errors.AvionServerIssue;
import com.alvafen.app.settings.event.ItemUpdatedEvent;
import com.alvafen.bus.DeviceNotInAccountFoundEvent;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.bus.OTICompletedEvent;
import com.alvafen.bus.OTIInProgressEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.AviOnLocalNotificationAction;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationLevel;
import com.alvafen.domain.AviOnLocalNotificationStatus;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.ControllerConfiguration.Type;
import com.alvafen.domain.Countdown;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Favorite;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Item.Tag;
import com.alvafen.domain.Location;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Product;
import com.alvafen.domain.Product.Feature;
import com.alvafen.domain.Rab;
import com.alvafen.domain.RemoteStatus;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.TargetItem;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.operation.BoundedOperation;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.FanOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateSessionResponse.Credentials;
import com.alvafen.rest.ImageChange;
import com.alvafen.rest.LocationsChangeResponse;
import com.alvafen.rest.PushChanges;
import com.alvafen.rest.PushChanges.ChangesAction;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.rest.PushChangesResponse.ControllerAction;
import com.alvafen.rest.PushChangesResponse.ControllerDTO;
import com.alvafen.rest.PushChangesResponse.ControllerTargetDTO;
import com.alvafen.rest.PushChangesResponse.CountdownDTO;
import com.alvafen.rest.PushChangesResponse.DeviceAction;
import com.alvafen.rest.PushChangesResponse.DeviceDTO;
import com.alvafen.rest.PushChangesResponse.GroupAction;
import com.alvafen.rest.PushChangesResponse.GroupDTO;
import com.alvafen.rest.PushChangesResponse.HardwareDescriptorableDTO;
import com.alvafen.rest.PushChangesResponse.LocalNotificationAction;
import com.alvafen.rest.PushChangesResponse.LocalNotificationDTO;
import com.alvafen.rest.PushChangesResponse.LocalNotificationTargetDTO;
import com.alvafen.rest.PushChangesResponse.LocationAction;
import com.alvafen.rest.PushChangesResponse.LocationDTO;
import com.alvafen.rest.PushChangesResponse.MemberDTO;
import com.alvafen.rest.PushChangesResponse.RabAction;
import com.alvafen.rest.PushChangesResponse.RabDTO;
import com.alvafen.rest.PushChangesResponse.SceneDTO;
import com.alvafen.rest.PushChangesResponse.ScheduleAction;
import com.alvafen.rest.PushChangesResponse.ScheduleDTO;
import com.alvafen.rest.PushChangesResponse.ScheduleRangeDTO;
import com.alvafen.rest.PushChangesResponse.StateDto;
import com.alvafen.rest.PushChangesResponse.TransitionDTO;
import com.alvafen.rest.PushChangesResponse.UnitDTO;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.StringUtils;
import com.alvafen.utilities.misc.ThreadUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Manager class that handles synchronizations actions from and to the cloud.
 * Execute REST calls that may do remote or local changes.
 */

@EBean(scope = EBean.Scope.Singleton)
public class ChangesExecutor extends RemoteExecutor {

    /**
     * Runtime simple name of the class; besides tagging log lines it prefixes every broadcast
     * action name below, so MODEL_UPDATED reads "ChangesExecutorMODEL_UPDATED" and receivers must
     * register for that full string.
     */
    private static String TAG = ChangesExecutor.class.getSimpleName();

    /**
     * Firmware string treated as "no version": updateFirmwareVersion skips incoming entries equal
     * to it, and uses it as the old value when the descriptor has no firmware at that index.
     */
    private final static String DEFAULT_FIRMWARE = "0.0.0";

    /**
     * Bus on which the state, firmware, RAB, location, credential and model-update paths post
     * their events; it is created with this object rather than injected.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Action name for model updated intent.
     */
    public static final String MODEL_UPDATED = TAG + "MODEL_UPDATED";

    /**
     * Action name for no changes applied intent.
     */
    public static final String NO_CHANGES_APPLIED = TAG + "NO_CHANGES_APPLIED";

    /**
     * Action name for returning the change action on a intent.
     */
    public static final String CHANGE_ACTION = TAG + "CHANGE_ACTION";

    /**
     * Action name for returning the id of the changes action on a intent.
     */
    public static final String CHANGE_ACTION_ENTITY_ID = TAG + "CHANGE_ACTION_ENTITY_ID";

    /** The application. */
    @App
	protected AviOnApplication application;


    /** The my rest client. */
    @RestService
    protected RestAPI myRestClient;

    /** The favorite manager. */
    @Bean
    protected FavoriteManager favoriteManager;

    /** The locations manager. */
    @Bean
    protected LocationsManager locationsManager;

    /** The products manager. */
    @Bean
    protected ProductsManager productsManager;

    /** The changes error handler */
    @Bean
    protected ChangeErrorParser changeErrorParser;

    /** The avion notifications center. */
    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    /** The pending changes highest retry. */
    private int pendingChangesHighestRetry;

    /**
     * Changes number of pages to request.
     */
    private int morePages = 0;

    /**
     * Adds the devices to group.
     *
     * @param devicesId the devices id
     * @param group the group
     * @param devices the devices
     */
    private void addDevicesToGroup(List<Long> devicesId, Group group, Collection<Device> devices) {
        // Membership is rebuilt only when the DTO sends an id list; a null list leaves the group
        // as it is. Otherwise the group is detached and each device of the location whose aviId is
        // in the list is added, so an empty list adds nothing and ids with no matching device are
        // skipped. The devices must already be in the location, which is why updateLocation
        // applies devices before groups.
        if(devicesId != null) {
            group.detach();
            for (Device device : devices) {
                if (devicesId.contains(device.getAviId())) {
                    group.addDevice(device);
                }
            }
        }
    }

    /**
     * Associate schedule.
     *
     * @param avidsList the avids list
     * @param location the location
     * @param operableItem the operable item
     */
    private void associateSchedule(List<Long> avidsList, Location location, OperableItem operableItem) {
        // A null list keeps the item's current schedules; any list, even an empty one, first
        // replaces them with a new empty list. Each id is then resolved in the location and that
        // schedule adds the item; ids with no schedule are skipped. Schedules therefore have to
        // exist before devices, groups and scenes are applied, the order updateLocation follows.
        if(avidsList != null) {
            operableItem.setSchedules(Lists.<Schedule>newArrayList());
            for (Long avid : avidsList) {
                Schedule schedule = location.getSchedule(avid);
                if (schedule != null)
                    schedule.addOperableItem(operableItem);
            }
        }
    }
    /**
     * Creates the hardware descriptor.
     *
     * @param hardwareDescriptorableDTO the hardware descriptorable dto
     * @param hardwareDescriptorable the hardware descriptorable
     */
    private void createHardwareDescriptor(PushChangesResponse.HardwareDescriptorableDTO hardwareDescriptorableDTO, HardwareDescriptorable hardwareDescriptorable) {
        // The mesh status string is compared with the toString of each MeshStatus constant in
        // turn; a null or unmatched value keeps the default AVAILABLE.
        MeshStatus meshStatus = MeshStatus.AVAILABLE;
        if (MeshStatus.DFU.toString().equals(hardwareDescriptorableDTO.getMeshStatus())) {
            meshStatus = MeshStatus.DFU;
        } else if (MeshStatus.SMC_DFU.toString().equals(hardwareDescriptorableDTO.getMeshStatus())) {
            meshStatus = MeshStatus.SMC_DFU;
        } else if (MeshStatus.NOT_IN_MESH_RANGE.toString().equals(hardwareDescriptorableDTO.getMeshStatus())) {
            meshStatus = MeshStatus.NOT_IN_MESH_RANGE;
        } else if (MeshStatus.NO_BATTERY.toString().equals(hardwareDescriptorableDTO.getMeshStatus())) {
            meshStatus = MeshStatus.NO_BATTERY;
        }
        // The descriptor takes the vendor and product codes, MAC address and firmware version
        // array straight from the DTO, together with the status chosen above.
        hardwareDescriptorable.createHardwareDescriptor(hardwareDescriptorableDTO.getVendorCode(),
                hardwareDescriptorableDTO.getProductCode(),
                hardwareDescriptorableDTO.getMacAddress(),
                hardwareDescriptorableDTO.getFirmVersions(), meshStatus);
    }

    /**
     * Fill controller configuration.
     *
     * @param controller the controller
     * @param controllerConfiguration the controller configuration
     */
    private void fillControllerConfiguration(PushChangesResponse.ControllerDTO controller, Controller controllerConfiguration) {
        // The configuration kind comes from the product catalogue through
        // getControllerConfigurationType, not from the controller object, and each branch writes
        // into the controller's existing configuration only when the DTO carries a config block;
        // GENERIC and a missing block change nothing.
        switch (getControllerConfigurationType(controller.getVendorCode(), controller.getProductCode())) {
            case SCENE_CONTROLLER:
                if (controller.getConfigDTO() != null) {
                    fillSceneController(controller, controllerConfiguration.getControllerConfiguration());
                }
                break;
            case MC_WONG_SENSOR:
                if (controller.getConfigDTO() != null) {
                    fillMcWongSensorController(controller, controllerConfiguration.getControllerConfiguration());
                }
                break;
            case ECO_SENSOR:
                if (controller.getConfigDTO() != null) {
                    fillEcoSensorController(controller, controllerConfiguration.getControllerConfiguration());
                }
                break;
            case CREE_BACKLIGHT:
                if (controller.getConfigDTO() != null) {
                    fillCreeBacklightController(controller, controllerConfiguration.getControllerConfiguration());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Fill cree backlight controller.
     *
     * @param controller the controller
     * @param configuration the configuration
     */
    private void fillCreeBacklightController(PushChangesResponse.ControllerDTO controller, ControllerConfiguration configuration) {
        // Copies the backlight colour, its colour index, the intensity and the backlight and tone
        // switches from the config block.
        configuration.setBackgroundColor(controller.getConfigDTO().getBacklightColor());
        configuration.setBackgroundColorIndex(controller.getConfigDTO().getColorIndex());
        configuration.setIntensity(controller.getConfigDTO().getIntensity());
        configuration.setOn(controller.getConfigDTO().isBacklightOn());
        configuration.setToneOn(controller.getConfigDTO().isToneOn());
    }

    /**
     * Fill eco sensor controller.
     *
     * @param controller the controller
     * @param configuration the configuration
     */
    private void fillEcoSensorController(PushChangesResponse.ControllerDTO controller, ControllerConfiguration configuration) {
        // The config block holds two numbered slots: slot 1 (duration, dim, CCT) fills the active
        // settings and slot 2 fills the standby ones, followed by the event-2, daylight, motion
        // and photocell values.
        configuration.setActive(controller.getConfigDTO().getIsActive());
        configuration.setDuration(controller.getConfigDTO().getDuration1());
        configuration.setInitialDimming(controller.getConfigDTO().getDim1());
        configuration.setCct(controller.getConfigDTO().getCct1());
        configuration.setStandByDuration(controller.getConfigDTO().getDuration2());
        configuration.setStandByDim(controller.getConfigDTO().getDim2());
        configuration.setStandbyCCT(controller.getConfigDTO().getCct2());
        configuration.setEvent2Active(controller.getConfigDTO().isEvent2Active());
        configuration.setDuskToDawnActive(controller.getConfigDTO().isDaylightModeActive());
        configuration.setMotionSensitivity(controller.getConfigDTO().getMotion());
        configuration.setPhotocell(controller.getConfigDTO().getPhotocell());
    }

    /**
     * Fill mc wong sensor controller.
     *
     * @param controller the controller
     * @param configuration the configuration
     */
    private void fillMcWongSensorController(PushChangesResponse.ControllerDTO controller, ControllerConfiguration configuration) {
        // Straight copy of the dimming levels, delays, sensitivity and the lower and upper limits.
        configuration.setInitialDimming(controller.getConfigDTO().getInitialDimming());
        configuration.setInitialDelay(controller.getConfigDTO().getInitialDelay());
        configuration.setFinalDimming(controller.getConfigDTO().getFinalDimming());
        configuration.setFinalDelay(controller.getConfigDTO().getFinalDelay());
        configuration.setSensitivity(controller.getConfigDTO().getSensitivity());
        configuration.setLowerLimit(controller.getConfigDTO().getLowerLimit());
        configuration.setUpperLimit(controller.getConfigDTO().getUpperLimit());
    }

    /**
     * Fill scene controller.
     *
     * @param controller the controller
     * @param configuration the configuration
     */
    private void fillSceneController(PushChangesResponse.ControllerDTO controller, ControllerConfiguration configuration) {
        // Scene controllers keep only the preset-mode flag from the config block.
        configuration.setPresetMode(controller.getConfigDTO().isPresetMode());
    }

    /**
     * Generate local notification.
     *
     * @param localNotificationDTO the local notification dto
     * @param location the location
     * @param targets the targets
     * @return the avion local notification
     */
    private AviOnLocalNotification generateLocalNotification (LocalNotificationDTO localNotificationDTO, Location location, List<TargetItem> targets) {
        // Builds a model notification from the DTO plus the location's aviId; a null action map
        // becomes an empty map. The single target is read through getTarget() with no null check,
        // so the DTO passed in must carry one, while the extra targets list is attached as given.
        return new AviOnLocalNotification(
                0,
                localNotificationDTO.getAviId(),
                location.getAviId(),
                AviOnLocalNotificationCode.Companion.fromCode(localNotificationDTO.getCode()),
                localNotificationDTO.getLevel() != null ?
                        AviOnLocalNotificationLevel.Companion.fromLevel(localNotificationDTO.getLevel()) :
                        AviOnLocalNotificationLevel.WARNING, // Default warning level when no level present.
                localNotificationDTO.getAction() != null ? localNotificationDTO.getAction() : Maps.<String, String>newHashMap(),
                localNotificationDTO.getStatus() != null ?
                        AviOnLocalNotificationStatus.Companion.fromStatus(localNotificationDTO.getStatus()) :
                        AviOnLocalNotificationStatus.CREATED, // Default created status when no status present.
                new TargetItem(
                        localNotificationDTO.getTarget().getAvid(),
                        localNotificationDTO.getTarget().getType() != null ?
                                AviOnLocalNotificationTargetItemType.Companion.fromTargetType(localNotificationDTO.getTarget().getType()) :
                                AviOnLocalNotificationTargetItemType.DEVICE), // Default DEVICE as type when no target's type present.
                targets
        );
    }

    /**
     * Gets the error from response.
     *
     * @param responseBody the response body
     * @return the error from response
     */
    private ChangeError getErrorFromResponse(String responseBody) {
        // Hands the raw response body to the injected ChangeErrorParser and returns its result
        // unchanged.
        return changeErrorParser.parse(responseBody);
    }

    /**
     * Parses the entity change.
     *
     * @param aviId the avi id
     * @param state the state
     * @param location the location
     * @return the operations list
     */
    private List<Operation> getOperationsList(int aviId, List<StateDto> state, Location location) {
        // Turns a scene member's stored state into operations bound to that item. The list is
        // empty when the item is not found in the location or the state is null, and features
        // other than those matched below are skipped. Payload entries are cast to Integer, so each
        // one must arrive as an Integer.
        List<Operation> ops = Lists.newArrayList();
        Optional<OperableItem> operableItem = location.findAllOperableItem(aviId);
        if (operableItem.isPresent() && state != null) {
            for(StateDto stateDto : state) {
                if ("on_off".equals(stateDto.getFeature())) {
                    PowerOperation powerOperation = new PowerOperation(operableItem.get());
                    // The raw payload is stored first and then replaced by a boolean taken from
                    // it: a payload of 5 ends as on, a payload of 0 ends as off.
                    powerOperation.set(((Integer)stateDto.getPayload().get(0)).intValue());
                    powerOperation.set(powerOperation.get() > 0);
                    ops.add(powerOperation);
                } else if ("dim".equals(stateDto.getFeature())) {
                    DimmingOperation dimmingOperation = new DimmingOperation(operableItem.get());
                    dimmingOperation.set(((Integer)stateDto.getPayload().get(0)).intValue());
                    ops.add(dimmingOperation);
                } else if ("rgb".equals(stateDto.getFeature())) {
                    // Channels 0 to 2 become an opaque Android colour with alpha 255, e.g. payload
                    // [255, 128, 0] gives Color.argb(255, 255, 128, 0).
                    ColorOperation rgb = new ColorOperation(operableItem.get(), ColorMode.RGB);
                    rgb.set(Color.argb(255, ((Integer)stateDto.getPayload().get(0)).intValue(), ((Integer)stateDto.getPayload().get(1)).intValue(), ((Integer)stateDto.getPayload().get(2)).intValue()));
                    ops.add(rgb);
                } else if ("white".equals(stateDto.getFeature())) {
                    ColorOperation white = new ColorOperation(operableItem.get(), ColorMode.WHITE);
                    // BigInteger reads the two bytes as a big-endian two's-complement number: [11,
                    // 184] gives 11 * 256 + 184 = 3000, and a first byte of 128 or more yields a
                    // negative value.
                    byte[] data = new byte[] { (byte)((Integer)stateDto.getPayload().get(0)).intValue(), (byte)((Integer)stateDto.getPayload().get(1)).intValue() };
                    white.set(new BigInteger(data).intValue());
                    ops.add(white);
                } else if ("rgbw".equals(stateDto.getFeature())) {
                    ColorOperation rgbw = new ColorOperation(operableItem.get(), ColorMode.RGBW);
                    // The first three channels are handled as for rgb, and the fourth payload
                    // entry is stored separately as the white level of the RGBW colour.
                    rgbw.set(Color.argb(255, ((Integer)stateDto.getPayload().get(0)).intValue(), ((Integer)stateDto.getPayload().get(1)).intValue(), ((Integer)stateDto.getPayload().get(2)).intValue()));
                    rgbw.setWhiteRGBWValue((Integer)stateDto.getPayload().get(3));
                    ops.add(rgbw);
                } else if ("hs_cct".equals(stateDto.getFeature())) {
                    ColorOperation hscct = new ColorOperation(operableItem.get(), ColorMode.HSLCCT);
                    // The hue byte, 0 to 255, is scaled to degrees 0 to 359 and rounded: 128 gives
                    // 128 / 255 * 359 = 180.2, rounded to 180, and 255 gives 359.
                    hscct.set((int)Math.round((double)((Integer)stateDto.getPayload().get(0)).intValue() / 255.0D * 359.0D));
                    hscct.setSaturationValue((Integer)stateDto.getPayload().get(1));
                    // Entry 1 is the saturation, and entries 2 and 3 become the CCT in the same
                    // big-endian way as for "white".
                    byte[] sat = new byte[] { (byte)((Integer)stateDto.getPayload().get(2)).intValue(), (byte)((Integer)stateDto.getPayload().get(3)).intValue() };
                    hscct.setCCT(new BigInteger(sat).intValue());
                    ops.add(hscct);
                } else if ("fan".equals(stateDto.getFeature())) {
                    // Fan speed is the first payload entry, held as a bounded operation.
                    BoundedOperation fan = new FanOperation(operableItem.get());
                    fan.set(((Integer)stateDto.getPayload().get(0)).intValue());
                    ops.add(fan);
                }
            }
        }
        return ops;
    }

    /**
     * Gets changes to be pushed to the cloud.
     *
     * @return changes to be pushed
     */
    private PushChanges getPendingChanges() {
        // The retry maximum is reset before the scan, so afterwards it reflects only the changes
        // stored now: retries 2, 5 and 1 give 5. Each pending change is wrapped with the session
        // and merged into the first one through updateChanges; with no pending changes the method
        // returns null.
        this.pendingChangesHighestRetry = 0;
        PushChanges finalChanges = null;
        for (PendingChange pendingChange : User.getInstance().getChanges().getPendingChanges()) {
            if (pendingChange.retryCount > pendingChangesHighestRetry)
                pendingChangesHighestRetry = pendingChange.retryCount;
            PushChanges changes = PushChanges.createPendingPushChanges(pendingChange.getChanges(), session);
            if (finalChanges == null)
                finalChanges = changes;
            else
                finalChanges.updateChanges(changes);
        }
        return finalChanges;
    }

    /**
     * Stops syncing and forces a logout in the app.
     */
    private void logoutBroadcast() {
		// Sync is stopped before the logout is forced, so the sync service does not keep working
		// for a user who is being logged out.
		AviOnApplication.getInstance().getChangesService().stopSync();
		AviOnApplication.getInstance().forceLogout();
	}

    /**
     * Treat the meshStatus change on the device.
     *
     * @param hardwareDescriptorable the hardware descriptorable
     * @param meshStatus the mesh status
     */
    private void meshStatusChange(HardwareDescriptorable hardwareDescriptorable, String meshStatus) {
        // A null status is read as "available", so a DTO without the field resets the item to
        // AVAILABLE, while an unrecognised string leaves the current status untouched. The item
        // must already have a hardware descriptor, which is why the create paths call this after
        // createHardwareDescriptor.
        switch(meshStatus == null ? "available" : meshStatus) {
            case "dfu":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.DFU);
                break;
            case "smc_dfu":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.SMC_DFU);
                break;
            case "available":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
                break;
            case "not_in_mesh_range":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.NOT_IN_MESH_RANGE);
                break;
            case "no_battery":
                hardwareDescriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.NO_BATTERY);
                break;
        }
    }

    /**
     * Dispatches an intent with the action performed.
     *
     * @param action the performed action on the model
     */
    private void notifyModelUpdated(ChangesAction action) {
        // A null entity becomes the avid -1 in the long overload, so the broadcast carries no
        // entity id.
        notifyModelUpdated(action, (Entity)null);
    }

    /**
     * Dispatches an intent to the system notifying that no changes have
     * been applied on the model.
     *
     * @param action the attempted action on the model
     * @param item the item (can be null)
     */
    private void notifyNoChangesApplied(ChangesAction action, Entity item) {
        // Unlike notifyModelUpdated, this only sends the local broadcast and posts nothing on the
        // event bus.
        AviOnLogger.d(TAG, "notifyNoChangesApplied call");
        Intent intent = new Intent(NO_CHANGES_APPLIED);
        intent.putExtra(CHANGE_ACTION, action);
        // The entity id extra is added only when an item is known; failures raised inside
        // pushChanges pass null.
        if (item != null)
            intent.putExtra(CHANGE_ACTION_ENTITY_ID, item.getAviId());

        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Parses the schedule dim.
     *
     * @param dim the dim
     * @return the dimming vale of the schedule
     */
    private long parseScheduleDim(Long dim) {
        // A missing dim becomes -1, the value a schedule keeps when no dim level was sent; 200
        // stays 200.
        return dim != null ? dim : -1;
    }

    /**
     * Parses the schedule mode.
     *
     * @param mode the mode
     * @return the on off mode of the schedule
     */
    private Schedule.OnOffMode parseScheduleMode(String mode) {
        // "on" maps to ON and "off" to OFF; "on_off", any other string and null all give ONOFF.
        if (mode != null){
            switch (mode) {
                case "on_off":
                    return Schedule.OnOffMode.ONOFF;
                case "on":
                    return Schedule.OnOffMode.ON;
                case "off":
                    return Schedule.OnOffMode.OFF;
                default:
                    return Schedule.OnOffMode.ONOFF;
            }
        }else{
            return Schedule.OnOffMode.ONOFF;
        }
    }

    /**
     * Purge local notifications status solved on the same push.
     *
     * @param localNotificationActions the local notification actions
     * @return the list
     */
    private List<LocalNotificationAction> purgeSolvedNotifications(List<LocalNotificationAction> localNotificationActions) {

        // Drops a CREATE when the same batch also holds a non-CREATE action for the same
        // notification aviId, so a notification created and solved between two syncs is not
        // created locally. Example: [CREATE 7, UPDATE 7, CREATE 9] leaves [UPDATE 7, CREATE 9].
        // Non-CREATE actions always pass, CREATE actions without a notification body are dropped,
        // and input order is kept.
        List<LocalNotificationAction> notificationsToProcess = Lists.newArrayList();

        for (LocalNotificationAction localNotificationAction : localNotificationActions) {
            if (localNotificationAction.getAction() != ChangesAction.CREATE) {
                notificationsToProcess.add(localNotificationAction);
            } else {
                if (localNotificationAction.getLocalNotification() != null) {
                    boolean isSolved = false;
                    //Check if there is a non-CREATE action for this AviId
                    for (LocalNotificationAction tmpAction : localNotificationActions) {
                        // Scans the whole list for each CREATE, so the work grows with the square
                        // of the batch size; entries with a null body are passed over.
                        if (tmpAction.getLocalNotification() != null && tmpAction.getLocalNotification().getAviId() == localNotificationAction.getLocalNotification().getAviId() && tmpAction.getAction() != ChangesAction.CREATE) {
                            isSolved = true;
                        }
                    }

                    if (!isSolved)
                        notificationsToProcess.add(localNotificationAction);
                }
            }
        }

        return notificationsToProcess;
    }

    /**
     * Saves the changes attempt on the database for pushing when availability.
     *
     * @param changes the changes
     * @param e the exception
     * @return <code>true</code> if changes has been store, <code>false</code> otherwise.
     */
    private Boolean saveChanges(PushChanges changes, Exception e) {
        // Queues changes only for an authenticated user. A client error with status 400 is not
        // queued; any other failure, such as a server error, a timeout or an unexpected exception,
        // is appended to the user's pending changes and the user is saved, returning true.
        Boolean saved = false;
        if (User.isAuthenticated()) {
            HttpStatus status = null;
            if (e instanceof HttpClientErrorException)
                status = ((HttpClientErrorException) e).getStatusCode();

            if (!HttpStatus.BAD_REQUEST.equals(status)){
                User.getInstance().getChanges().addPendingChanges(changes.getChanges());
                UserManager.saveCurrentUser();
                saved = true;
            }
        }
        return saved;
    }

    /**
     * Sets the device configurations.
     *
     * @param device the device
     * @param deviceConfig the device config
     */
    private void setDeviceConfigurations(DeviceDTO deviceConfig, Device device) {
        // Reads optional trim and speaker settings from the loose configuration map; absent keys
        // leave the device's current values. Numbers are cast to Double and truncated, e.g. a high
        // trim of 230.0 becomes 230.
        if(deviceConfig.getConfigurations() != null) {
            Map<String, Object> configs = deviceConfig.getConfigurations();

            if (configs.containsKey("dim")) {
                Map<String, Object> dim = (Map<String, Object>) configs.get("dim");
                if(dim != null) {
                    if (dim.containsKey("high"))
                        device.setHighTrim(((Double) dim.get("high")).intValue());
                    if (dim.containsKey("low"))
                        device.setLowTrim(((Double) dim.get("low")).intValue());
                }
            }

            if (configs.containsKey("speaker")) {
                Map<String, Object> speaker = (Map<String, Object>) configs.get("speaker");
                if(speaker != null)
                    if (speaker.containsKey("mode"))
                        device.setSpeakerMode(((Double) speaker.get("mode")).intValue());
            }
        }
    }

    /**
     * Sets the favorite if there is one present in the dto.
     *
     * @param location the location
     * @param item the item
     * @param itemDTO the request item
     */
    private void setFavorite(Location location, OperableItem item, UnitDTO itemDTO) {
        // A positive favourite value adds the item as a favourite at that position (3 puts it at
        // position 3), 0 removes it, and null or a negative value changes nothing. In both handled
        // cases the item's own favourite position is updated together with the manager.
        if (itemDTO.getFavorite() != null && (itemDTO.getFavorite().intValue() > 0)) {
            AviOnLogger.d(TAG, "add fav from changes");
            this.favoriteManager.addFavorite(location, new Favorite(itemDTO.getFavorite().intValue(), item.getAviId()));
            item.setFavoritePosition(itemDTO.getFavorite());
        } else if (itemDTO.getFavorite() != null && itemDTO.getFavorite().intValue() == 0) {
            AviOnLogger.d(TAG, "remove fav from changes");
            this.favoriteManager.removeFavorite(location, item);
            item.setFavoritePosition(itemDTO.getFavorite());
        }
    }

    /**
     * Sets the thumbnail of items.
     *
     * @param thumbnail the thumbnail
     * @param item the item
     */
    private void setThumbnail(final String thumbnail, final Item item) {

        // The work is handed to ThreadUtils.execute, so the caller returns before the picture
        // fields change. Inside, a null URL or one equal to the current picture URL is ignored;
        // otherwise the URL, a new timestamp and the uploaded flag are stored, the session is
        // saved and an UPDATE is broadcast for the item.
        ThreadUtils.execute(() -> {
            if (thumbnail != null && !thumbnail.equals(item.getPictureURL())) {
                // Time stamp of this picture change, in the string form DateUtils returns.
                String lastUpdate = DateUtils.get().getCurrentTimeInMillis();
                item.setPictureURL(thumbnail);
                item.setPictureLastUpdate(lastUpdate);
                item.setPictureUploaded(true);
                // The session is saved before the broadcast, so listeners reacting to it read the
                // stored picture.
                session.save();

                AviOnLogger.d(TAG, "setThumbnail call");
                notifyModelUpdated(ChangesAction.UPDATE, item);
            }
        });


    }

    /**
     * Execute a state change on the operableItem based on the state DTO.
     *
     * @param item the item
     * @param states the states
     */
    private void stateChange(OperableItem item, List<StateDto> states) {
        // Applies a list of feature states to an item's operations and posts remote-notification
        // events for listeners; a null item or list does nothing. Two pre-passes read the whole
        // list first, so the power handling sees the dim level wherever the dim entry sits in the
        // list.
        if (states != null && item != null){

            //If item has no hardwareDescriptor or is online we can do the change, if not, just ignore it.
            if(!item.isHardwareDescriptorable() ||
                    ((HardwareDescriptorable)item).getHardwareDescriptor().isOnline()) {
                // True when any entry is on_off; the dim branch uses it to avoid a second event
                // and to lift a zero dim while the item is on.
                boolean hasOnOff = false;
                for (StateDto dto : states) {
                    if ("on_off".equals(dto.getFeature())) {
                        hasOnOff = true;
                        break;
                    }
                }
                // Dim level the power event reports, taken from the first dim entry: [on_off 1,
                // dim 128] posts a dimming event with 128. With no dim entry, or an empty dim
                // payload, it stays 255.
                int dim = 255;
                for (StateDto dto : states) {
                    if ("dim".equals(dto.getFeature())) {
                        dim = (dto.getPayload().size() > 0) ? (int) dto.getPayload().get(0) : 255;
                        break;
                    }
                }
                // Mixed-dim flag sent with events; it starts at 1 and changes only when a dim
                // entry carries a second payload value, so an on_off entry placed before that dim
                // entry posts with 1.
                int hasMixedDim = 1;
                for (StateDto dto : states) {

                    if (dto.getPayload() != null) {
                        // An empty payload counts as 0, so an on_off entry with no payload
                        // switches the item off.
                        int payload = 0;

                        if (dto.getPayload().size() > 0)
                            payload = (int) dto.getPayload().get(0);

                        switch (dto.getFeature()) {
                            default:
                                break;
                            case "on_off":
                                try {
                                    // Powered on only with a positive payload.
                                    item.getOperations().power().set(payload > 0, false);
                                    // Items with dimming report the dim level when switched on and
                                    // 0 when switched off, e.g. payload 1 with dim 128 posts 128;
                                    // items without dimming report the raw power payload.
                                    if(item.getOperations().hasDim())
                                        eventManager.post(new DimmingRemoteNotificationEvent(item, (payload > 0) ? dim : 0, hasMixedDim));
                                    else
                                        eventManager.post(new DimmingRemoteNotificationEvent(item, payload, hasMixedDim));
                                } catch (Exception ex) {
                                    AviOnLogger.e(TAG, "Error pushing feature power: " + ex.toString());
                                }
                                break;
                            case "dim":
                                if (item.getOperations().hasDim()) {
                                    try {
                                        // A zero dim while an on_off entry is present and the item
                                        // is already on is taken as full 255, so an on item is not
                                        // shown at dim 0. Example: [on_off 1, dim 0] switches
                                        // power on first, then sets dim 255.
                                        if(payload == 0 && hasOnOff && item.getOperations().power().isOn())
                                            payload = 255;
                                        item.getOperations().dim().set(payload, false);
                                        // A second dim value is the mixed flag: the dim is set
                                        // again, with the second argument true except for groups,
                                        // and a flag of 0 marks the item as having mixed dim
                                        // levels.
                                        if(dto.getPayload().size() > 1) {
                                            hasMixedDim = (int) dto.getPayload().get(1);
                                            item.getOperations().dim().set(payload, !Tag.GROUP.equals(item.getTypeTag()));
                                            item.setHasMixedDim(hasMixedDim == 0);
                                        }
                                        // When an on_off entry exists it has already posted the
                                        // dimming event, so this one is posted only without on_off
                                        // or when the dim is mixed.
                                        if(!hasOnOff || (hasMixedDim == 0))
                                            eventManager.post(new DimmingRemoteNotificationEvent(item, payload, hasMixedDim));
                                    } catch (Exception ex) {
                                        AviOnLogger.e(TAG, "Error pushing feature dim: " + ex.toString());
                                    }
                                }
                                break;
                            case "white":
                                if (item.getOperations().hasWhite()) {
                                    try {
                                        // Same two-byte big-endian decoding as in
                                        // getOperationsList: [11, 184] gives a CCT of 3000.
                                        byte[] data = new byte[]{(byte) ((int) dto.getPayload().get(0)), (byte) ((int) dto.getPayload().get(1))};
                                        int value = new BigInteger(data).intValue();
                                        // The event is posted before the model switches to WHITE
                                        // mode with that CCT.
                                        eventManager.post(new ColorRemoteNotificationEvent(item, ReadColorResponse.createCCT(value)));
                                        item.getOperations().color().setColorMode(ColorMode.WHITE);
                                        item.getOperations().color().setCCT(value);
                                    } catch (Exception ex) {
                                        AviOnLogger.e(TAG, "Error pushing feature white: " + ex.toString());
                                    }
                                }
                                break;
                            case "rgb":
                                if (item.getOperations().hasRGB()) {
                                    try {
                                        // Listeners get the three channel values, while the model
                                        // stores them packed big-endian: [0x12, 0x34, 0x56]
                                        // becomes 0x123456.
                                        eventManager.post(new ColorRemoteNotificationEvent(item, ReadColorResponse.createRGB(((int) dto.getPayload().get(0)), ((int) dto.getPayload().get(1)), ((int) dto.getPayload().get(2)))));
                                        byte[] data = new byte[]{(byte) ((int) dto.getPayload().get(0)), (byte) ((int) dto.getPayload().get(1)), (byte) ((int) dto.getPayload().get(2))};
                                        int value = new BigInteger(data).intValue();
                                        item.getOperations().color().setColorMode(ColorMode.RGB);
                                        item.getOperations().color().set(value);
                                    } catch (Exception ex) {
                                        AviOnLogger.e(TAG, "Error pushing feature rgb: " + ex.toString());
                                    }
                                }
                                break;
                            case "hs_cct":
                                if(item.getOperations().hasHue() && item.getOperations().hasWhite()) {
                                    try {
                                        // this feature returns 4 bytes
                                        int hue = (int) dto.getPayload().get(0);
                                        int sat = (int) dto.getPayload().get(1);
                                        int white = (int) dto.getPayload().get(2);
                                        int white2 = (int) dto.getPayload().get(3);
                                        byte[] data = new byte[]{(byte) white, (byte) white2};
                                        int cct = new BigInteger(data).intValue();
                                        item.getOperations().color().updateHSCCTFromResponse(hue, sat, cct);
                                        item.colorMode(ColorMode.HSLCCT);
                                        eventManager.post(new ColorRemoteNotificationEvent(item,
                                                ReadColorResponse.createHSCCT(hue,sat, cct)));
                                    } catch (Exception ex) {
                                        AviOnLogger.e(TAG, "Error pushing feature hs_cct: " + ex.toString());
                                    }
                                }
                                break;
                            case "rgbw":
                                if (item.getOperations().hasRGBW()) {
                                    try {
                                        // The event gets all four channels; the model stores red,
                                        // green and blue packed with a zero low byte, e.g. [1, 2,
                                        // 3, 9] stores 0x01020300 and keeps white 9 apart.
                                        eventManager.post(new ColorRemoteNotificationEvent(item,
                                                ReadColorResponse.createRGBW((int)dto.getPayload().get(0),
                                                        (int)dto.getPayload().get(1),
                                                        (int)dto.getPayload().get(2),
                                                        (int)dto.getPayload().get(3))));
                                        byte[] data = new byte[]{(byte) ((int) dto.getPayload().get(0)), (byte) ((int) dto.getPayload().get(1)), (byte) ((int) dto.getPayload().get(2)), 0};
                                        int value = new BigInteger(data).intValue();
                                        item.getOperations().color().setColorMode(ColorMode.RGBW);
                                        item.getOperations().color().set(value);
                                        item.getOperations().color().setWhiteRGBWValue( (int)dto.getPayload().get(3));
                                    } catch (Exception ex) {
                                        AviOnLogger.e(TAG, "Error pushing feature rgbw: " + ex.toString());
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates a controller from the PushChangesResponse.
     *
     * @param controllerRequest the controllerAction
     * @param location the location
     */
    private void updateController(ControllerAction controllerRequest, Location location) {
        // Applies one controller action from the server. CREATE skips unit locators already used
        // in the location, UPDATE returns without a broadcast when the controller is unknown, and
        // DELETE clears its location and removes it, broadcasting only when it existed.
        ControllerDTO controller = controllerRequest.getController();
        switch(controllerRequest.getAction()) {
            case CREATE:
                if(location.findItem(controller.getUnitLocator()) != null) {// there is already an item with the same avid
                    break;
                }
                Controller controllerToAdd = new Controller(controller.getId());
                controllerToAdd.setName(controller.getName());

                setThumbnail(controller.getThumbnail(), controllerToAdd);
                controllerToAdd.setPictureURL(controller.getThumbnail());

                fillControllerConfiguration(controller, controllerToAdd);

                // The stored type is set after filling; filling does not depend on it, because
                // fillControllerConfiguration derives the type from the codes itself.
                controllerToAdd.getControllerConfiguration().setType(getControllerConfigurationType(controller.getVendorCode(),
                        controller.getProductCode()));

                // A primary operable item from the DTO is linked first; controlled targets found
                // below replace it, so the last target that resolves wins.
                if(controller.getOperableItemId() != null) {
                    Optional<OperableItem> operableItem = location.findAllOperableItem(controller.getOperableItemId());
                    if(operableItem.isPresent()) {
                        controllerToAdd.setOperableItem(operableItem.get());
                    }
                }

                if (controller.getControllerTargetsDTO() != null) {
                    for(ControllerTargetDTO controlledItem : controller.getControllerTargetsDTO()) {
                        if (controlledItem.getAviId() > 0) {
                            // Non-scene controllers keep only the target at index 1, scene
                            // controllers keep every index. Example: a non-scene controller
                            // sending targets at indexes 1 and 2 records only index 1, while a
                            // scene controller records both. Targets with aviId 0 or below are
                            // ignored on create.
                            if ((controlledItem.getIndex() == 1 && !ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerToAdd.getControllerConfiguration().getType())) ||
                                    (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerToAdd.getControllerConfiguration().getType()))) {

                                controllerToAdd.addControlledItem(new ControlledAction(controlledItem.getIndex(), controlledItem.getAviId()));

                                Optional<OperableItem> operableItem = location.findAllOperableItem(controlledItem.getAviId());
                                if(operableItem.isPresent())
                                    controllerToAdd.setOperableItem(operableItem.get());

                            }
                        }
                    }
                }

                // The descriptor must exist before updateRemoteStatus and meshStatusChange below,
                // both of which write into it.
                createHardwareDescriptor(controller, controllerToAdd);

                location.addItem(controllerToAdd);
                updateRemoteStatus(controllerToAdd, controller.getRemoteStatus());
                meshStatusChange(controllerToAdd, controller.getMeshStatus());

                // Registered with ChangesListener only after insertion, as are the devices,
                // groups, scenes and RABs created here.
                ChangesListener.getInstance().register(controllerToAdd);


                AviOnLogger.d(TAG, "updateController call CREATE");
                notifyModelUpdated(controllerRequest.getAction());
                break;
            case UPDATE:
                // Cast straight to Controller, so the unit locator has to name a controller; an
                // unknown one returns without broadcasting.
                Controller controllerToUpdate = (Controller) location.findItem(controller.getUnitLocator());
                if(controllerToUpdate == null) {
                    return;
                }
                // A null or empty name from the DTO keeps the current name, so partial updates do
                // not blank it.
                if(!StringUtils.isNullOrEmpty((controller.getName()))) {
                    controllerToUpdate.setName(controller.getName());
                }

                updateFirmwareVersion(controller, controllerToUpdate);

                setThumbnail(controller.getThumbnail(), controllerToUpdate);

                fillControllerConfiguration(controller, controllerToUpdate);

                // A null or 0 id leaves the current link; any other id links the item found, or
                // clears the link when no such item is in the location.
                if(controller.getOperableItemId() != null && controller.getOperableItemId() != 0) {
                    Optional<OperableItem> operableItem = location.findOperableItem(controller.getOperableItemId());
                    if(operableItem.isPresent())
                        controllerToUpdate.setOperableItem(operableItem.get());
                    else
                        controllerToUpdate.setOperableItem(null);
                }

                if (controller.getControllerTargetsDTO() != null) {
                    for(ControllerTargetDTO controlledItem : controller.getControllerTargetsDTO()) {

                        // Positive aviIds add a controlled action under the same index rules as on
                        // create; zero or negative ones mean the slot at that index was cleared.
                        if(controlledItem.getAviId() > 0) { // Add or Update case, put item on the controller and add to operableItem list.

                            if ((controlledItem.getIndex() == 1 && !ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerToUpdate.getControllerConfiguration().getType())) ||
                                    (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controllerToUpdate.getControllerConfiguration().getType()))) {

                                controllerToUpdate.addControlledItem(new ControlledAction(controlledItem.getIndex(), controlledItem.getAviId()));

                                Optional<OperableItem> operableItem = location.findAllOperableItem(controlledItem.getAviId());
                                if(operableItem.isPresent()) {
                                    controllerToUpdate.setOperableItem(operableItem.get());
                                }
                            }
                        }
                        else {      //Delete case, remove item from the controller.

                            controllerToUpdate.removeControlledItemAt(controlledItem.getIndex());
                            // When the removed target was the controller's current operable item,
                            // the link moves to the target of the first action the collection
                            // yields, or is cleared when none remain. Example: targets at indexes
                            // 1 and 2 with the first linked; clearing index 1 relinks to the
                            // target at index 2.
                            if(controllerToUpdate.getOperableItem() != null && controllerToUpdate.getOperableItem().getAviId() == controlledItem.getAviId()) {

                                if(controllerToUpdate.getControlledActions().size() == 0){
                                    controllerToUpdate.setOperableItem(null);
                                }
                                else {
                                    Iterator<ControlledAction> controlled = controllerToUpdate.getControlledActions().iterator();

                                    Optional<OperableItem> operableItem = location.findAllOperableItem(controlled.next().getTarget());
                                    if(operableItem.isPresent())
                                        controllerToUpdate.setOperableItem(operableItem.get());

                                }
                            }
                        }
                    }
                }

                updateRemoteStatus(controllerToUpdate, controller.getRemoteStatus());
                meshStatusChange(controllerToUpdate, controller.getMeshStatus());

                AviOnLogger.d(TAG, "updateController call UPDATE: " + controllerToUpdate.getName());
                notifyModelUpdated(controllerRequest.getAction(), controllerToUpdate);
                break;
            case DELETE:
                Controller controllerToRemove = (Controller) location.findItem(controller.getUnitLocator());
                if(controllerToRemove != null) {
                    controllerToRemove.setLocation(null);
                    location.removeItem(controllerToRemove);
                    AviOnLogger.d(TAG, "updateController call DELETE");
                    notifyModelUpdated(controllerRequest.getAction());
                }
                break;
        }

    }

    /**
     * Update controllers.
     *
     * @param location the location
     * @param locationDTO the location dto
     */
    private void updateControllers(Location location, LocationDTO locationDTO) {
        // Iterates the list directly; unlike countdowns and scenes there is no null guard here.
        for (ControllerAction controllerRequest : locationDTO.getControllers())
            updateController(controllerRequest, location);
    }

    /**
     * Updates the countdown from the PushChangeResponse.
     *
     * @param countdownRequest the countdownRequest
     * @param location the location
     */
    private void updateCountdown(PushChangesResponse.CountdownAction countdownRequest, Location location) {
        // CREATE attaches a countdown to the target item, sets its action and starts the countdown
        // service; when the target is missing only the log line runs. UPDATE is ignored. DELETE
        // resets the item to an empty inactive countdown, stops its timer and broadcasts UPDATE
        // for the item, which stays in the location.
        CountdownDTO countdownDTO = countdownRequest.getCountdown();
        Countdown countdown;
        switch(countdownRequest.getAction()) {
            case CREATE:
                countdown = new Countdown();
                countdown.setStimer(countdownDTO.getStimer());
                countdown.setRemaining(countdownDTO.getRemaining());

                Optional<OperableItem> operableItem = location.findAllOperableItem(countdownDTO.getTargetAviId());
                if(operableItem.isPresent()) {
                    operableItem.get().setActiveCountdown(true);
                    operableItem.get().setCountdown(countdown);
                    // OFF is the default action; the DTO string is compared with the lower-cased
                    // enum names, so "on" selects ON, "flash" selects FLASH and anything else,
                    // including "Flash", stays OFF.
                    operableItem.get().setCountdownAction(CountdownAction.OFF);
                    if(CountdownAction.ON.toString().toLowerCase().equals(countdownDTO.getAction()))
                        operableItem.get().setCountdownAction(CountdownAction.ON);
                    else if(CountdownAction.FLASH.toString().toLowerCase().equals(countdownDTO.getAction()))
                        operableItem.get().setCountdownAction(CountdownAction.FLASH);

                    // The service starts from the DTO's remaining value; stimer is only stored on
                    // the countdown.
                    AviOnApplication.getInstance().getCountdownService().startNewCountdown(operableItem.get(), countdownDTO.getRemaining());
                    notifyModelUpdated(countdownRequest.getAction(), operableItem.get());
                }
                AviOnLogger.d(TAG, "updateCountdown call CREATE -> stimer: " + countdownDTO.getStimer() + " | remaining: " + countdownDTO.getRemaining());
                break;
            case UPDATE:
                //Nothing to do...
                break;
            case DELETE:
                countdown = new Countdown();
                Optional<OperableItem> operableItemDeleted = location.findAllOperableItem(countdownDTO.getTargetAviId());
                if(operableItemDeleted.isPresent()) {
                    operableItemDeleted.get().setActiveCountdown(false);
                    operableItemDeleted.get().setCountdown(countdown);
                    operableItemDeleted.get().setCountdownAction(CountdownAction.OFF);
                    AviOnApplication.getInstance().getCountdownService().stopTimer(operableItemDeleted.get());
                    notifyModelUpdated(ChangesAction.UPDATE, operableItemDeleted.get());
                }
                AviOnLogger.d(TAG, "updateCountdown call DELETE");
                break;
        }

    }

    /**
     * Update countdowns.
     *
     * @param location the location
     * @param locationDTO the location dto
     */
    private void updateCountdowns(Location location, LocationDTO locationDTO) {
        // Countdowns are optional in the DTO, so a null list is skipped.
        if (locationDTO.getCountdowns() != null)
            for (PushChangesResponse.CountdownAction countdownRequest : locationDTO.getCountdowns())
                updateCountdown(countdownRequest, location);
    }

    /**
     * Updates a device from the PushChangeResponse.
     *
     * @param deviceRequest the deviceRequest
     * @param location the location
     */
    private void updateDevice(DeviceAction deviceRequest, Location location) {
        // Applies one device action. On CREATE an existing item with the same unit locator
        // normally wins and the create is skipped; only an item whose name contains "Recovered",
        // that has a hardware descriptor and whose product vendor code is 30 is removed and
        // replaced by the server's device.
        DeviceDTO device = deviceRequest.getDevice();
        switch(deviceRequest.getAction()) {
            case CREATE:
                if(location.findItem(device.getUnitLocator()) != null) // there is already an item with the same unit locator
                    if (location.findItem(device.getUnitLocator()).getName().contains("Recovered") && location.findItem(device.getUnitLocator()).isHardwareDescriptorable()
                            && ((HardwareDescriptorable) location.findItem(device.getUnitLocator())).getHardwareDescriptor().getProduct().getVendorCode() == 30) { //If it is a recovered item of vendor 30...
                        location.removeItem(location.findItem(device.getUnitLocator())); // ... remove the item from the location
                    } else {
                        break;
                    }
                Device deviceToAdd = new Device(device.getId());
                deviceToAdd.setName(device.getName());
                deviceToAdd.setAviId(device.getId());
                setThumbnail(device.getThumbnail(), deviceToAdd);
                deviceToAdd.setPictureURL(device.getThumbnail());
                createHardwareDescriptor(device, deviceToAdd);

                associateSchedule(device.getSchedules(), location, deviceToAdd);
                setFavorite(location, deviceToAdd, device);

                location.addItem(deviceToAdd);

                ChangesListener.getInstance().register(deviceToAdd);

                // Product and operations are set up after the item is in the location and before
                // stateChange, which reads getOperations() and the descriptor's online flag.
                Device.setUpProductAndOperations(deviceToAdd);

                stateChange(deviceToAdd, device.getState());
                setDeviceConfigurations(device, deviceToAdd);
                updateRemoteStatus(deviceToAdd, device.getRemoteStatus());
                meshStatusChange(deviceToAdd, device.getMeshStatus());

                AviOnLogger.d(TAG, "updateDevice call CREATE");
                notifyModelUpdated(deviceRequest.getAction());
                break;
            case UPDATE:
                // Cast to Device; an unknown locator returns without broadcasting, while DELETE of
                // an unknown device just does nothing.
                Device deviceToUpdate = (Device) location.findItem(device.getUnitLocator());
                if(deviceToUpdate == null)
                    return;
                if(!StringUtils.isNullOrEmpty(device.getName())) {
                    deviceToUpdate.setName(device.getName());
                }
                // Firmware, thumbnail, schedules and favourite follow the same partial rules as on
                // create: null DTO fields leave the current values.
                updateFirmwareVersion(device, deviceToUpdate);
                setThumbnail(device.getThumbnail(), deviceToUpdate);
                associateSchedule(device.getSchedules(), location, deviceToUpdate);
                setFavorite(location, deviceToUpdate, device);

                stateChange(deviceToUpdate, device.getState());
                setDeviceConfigurations(device, deviceToUpdate);
                updateRemoteStatus(deviceToUpdate, device.getRemoteStatus());
                meshStatusChange(deviceToUpdate, device.getMeshStatus());

                AviOnLogger.d(TAG, "updateDevice call UPDATE");
                notifyModelUpdated(deviceRequest.getAction(), deviceToUpdate);
                break;
            case DELETE:
                Device deviceToRemove = (Device) location.findItem(device.getUnitLocator());
                if(deviceToRemove != null) {
                    // The device leaves every scene that holds it before it is removed, so no
                    // scene keeps a member whose item is gone.
                    for(Scene scene : deviceToRemove.getScenes()) {
                        SceneMember sm = scene.getCurrentMember(deviceToRemove);
                        if(sm != null)
                            scene.removeMember(sm);
                    }

                    deviceToRemove.setLocation(null);
                    location.removeItem(deviceToRemove);
                    AviOnLogger.d(TAG, "updateDevice call DELETE");
                    notifyModelUpdated(deviceRequest.getAction());
                }
                break;
        }

    }

    /**
     * Update firmware version.
     *
     * @param hardwareDescriptorableDTO the hardware descriptorable dto
     * @param hardwareDescriptorable the hardware descriptorable
     */
    private void updateFirmwareVersion(HardwareDescriptorableDTO hardwareDescriptorableDTO, HardwareDescriptorable hardwareDescriptorable) {
        // Merges firmware strings slot by slot. Null or empty strings and "0.0.0" are skipped, so
        // a DTO cannot clear a stored version. For RAB products a changed version, compared
        // ignoring case, posts NewRabFirmwareVersionEvent. Example: stored [1.0.0], received
        // [1.0.1, 2.0.0]: slot 0 differs from 1.0.0 and slot 1 differs from the default 0.0.0, so
        // two events are posted.
        if(hardwareDescriptorableDTO.getFirmVersions() != null) {
            for (int index = 0; index < hardwareDescriptorableDTO.getFirmVersions().length; index++) {
                String version = hardwareDescriptorableDTO.getFirmVersions()[index];
                if (!StringUtils.isNullOrEmpty(version)) {
                    String oldVersion = DEFAULT_FIRMWARE;
                    if (!version.equals(DEFAULT_FIRMWARE)) {
                        HardwareDescriptor hardwareDescriptor = hardwareDescriptorable.getHardwareDescriptor();
                        // A descriptor with fewer slots than the index keeps "0.0.0" as the old
                        // value, so a first version in a new slot counts as changed.
                        if (hardwareDescriptorable.getHardwareDescriptor().getFirmwares().length > index) {
                            oldVersion = hardwareDescriptorable.getHardwareDescriptor().getFirmwares()[index];
                        }
                        hardwareDescriptor.addFirmware(version, index);

                        if(hardwareDescriptor.getProduct().isRab() && !version.equalsIgnoreCase(oldVersion)){
                            eventManager.post(new NewRabFirmwareVersionEvent(hardwareDescriptorable.getAviId()));
                        }
                    }
                }
            }

        }
    }

    /**
     * Updates a group from the PushChangeResponse.
     *
     * @param groupRequest the groupRequest
     * @param location the location
     */
    private void updateGroup(GroupAction groupRequest, Location location) {
        // Applies one group action, then, for a group still attached to a location, rebuilds its
        // operations handler and applies its states. CREATE with a taken unit locator returns at
        // once and skips that tail; an unknown group on UPDATE leaves groupToProcess null, and a
        // deleted group has its location cleared, so the tail is skipped for both.
        GroupDTO group = groupRequest.getGroup();
        Group groupToProcess = null;
        switch(groupRequest.getAction()) {
            case CREATE:
                if((Group)location.findOperableItem(group.getUnitLocator()) != null) // there is already an item with the same unit locator
                    return;
                groupToProcess = new Group(group.getId());
                groupToProcess.setName(group.getName());
                setThumbnail(group.getThumbnail(), groupToProcess);
                groupToProcess.setPictureURL(group.getThumbnail());
                // Members are resolved from the devices already in the location.
                addDevicesToGroup(group.getDevicesId(), groupToProcess, location.getDevices());

                associateSchedule(group.getSchedules(), location, groupToProcess);
                setFavorite(location, groupToProcess, group);

                location.addItem(groupToProcess);

                ChangesListener.getInstance().register(groupToProcess);

                AviOnLogger.d(TAG, "updateGroup call CREATE");
                notifyModelUpdated(groupRequest.getAction());
                break;
            case UPDATE:
                if((groupToProcess = (Group)location.findOperableItem(group.getUnitLocator())) == null) {
                    break;
                }
                if(!StringUtils.isNullOrEmpty(group.getName())) {
                    groupToProcess.setName(group.getName());
                }
                setThumbnail(group.getThumbnail(), groupToProcess);
                associateSchedule(group.getSchedules(), location, groupToProcess);
                setFavorite(location, groupToProcess, group);

                addDevicesToGroup(group.getDevicesId(), groupToProcess, location.getDevices());
                AviOnLogger.d(TAG, "updateGroup call UPDATE");
                notifyModelUpdated(groupRequest.getAction(), groupToProcess);
                break;
            case DELETE:
                if((groupToProcess = (Group)location.findOperableItem(group.getUnitLocator())) != null) {

                    // As with device deletion, the group is taken out of every scene holding it
                    // before removal.
                    for(Scene scene : groupToProcess.getScenes()){
                        SceneMember sm = scene.getCurrentMember(groupToProcess);
                        if(sm != null)
                            scene.removeMember(sm);
                    }

                    groupToProcess.setLocation(null);
                    location.removeItem(groupToProcess);
                    AviOnLogger.d(TAG, "updateGroup call DELETE");
                    notifyModelUpdated(groupRequest.getAction());
                }
                break;
        }

        // Runs only for a group that still has a location, so deleted groups, whose location was
        // just cleared, and unknown ones skip it.
        if(groupToProcess != null && groupToProcess.getLocation() != null) {

            // Rebuild the operations handler of the group from its members.
            groupToProcess.createOperationsHandler(Sets.<Device>newHashSet());
        }

        // stateChange comes after the handler rebuild because it applies the group's states
        // through getOperations().
        if(groupToProcess != null && groupToProcess.getLocation() != null) {
            stateChange(groupToProcess, group.getState());
        }
    }

    /**
     * Update groups.
     *
     * @param location the location
     * @param locationDTO the location dto
     */
    private void updateGroups(Location location, LocationDTO locationDTO) {
        // No null guard on the group list, as for controllers and RABs.
        for (GroupAction groupRequest : locationDTO.getGroups())
            updateGroup(groupRequest, location);
    }

    /**
     * Updates a local notification from the PushChangeResponse.
     *
     * @param localNotificationRequest the localNotification
     * @param location the location
     */
    private void updateLocalNotification(LocalNotificationAction localNotificationRequest, Location location) {
        // Applies one notification action to the notifications center for this location and
        // broadcasts the action. CREATE first resolves the single target in the location and
        // converts the targets list, with ITEM as the default type, before deciding whether
        // anything is stored.
        LocalNotificationDTO localNotification = localNotificationRequest.getLocalNotification();

        switch(localNotificationRequest.getAction()) {
            case CREATE:
                //If found a notification on the state machine for this id, reject it.
                if (aviOnNotificationsCenter.getLocalNotification(localNotification.getAviId(), location.getAviId()) == null) {
                    //If the code is NONE or has no targets then discard this notification
                    if (AviOnLocalNotificationCode.Companion.fromCode(localNotification.getCode()) != AviOnLocalNotificationCode.NONE &&
                            (localNotification.getTarget() != null || (localNotification.getTargets() != null && !localNotification.getTargets().isEmpty()))) {
                        Optional<Item> targetItem = Optional.absent();

                        if (localNotification.getTarget() != null) {
                            // Looked up by avid as an Optional; it stays absent when the DTO has
                            // only a targets list.
                            targetItem = location.findItem(localNotification.getTarget().getAvid());
                        }

                        List<TargetItem> targets = Lists.newArrayList();

                        if (localNotification.getTargets() != null) {
                            for (LocalNotificationTargetDTO targetDTO : localNotification.getTargets())
                                targets.add(new TargetItem(
                                        targetDTO.getAvid(),
                                        targetDTO.getType() != null ?
                                                AviOnLocalNotificationTargetItemType.Companion.fromTargetType(targetDTO.getType()) :
                                                AviOnLocalNotificationTargetItemType.ITEM)); // Default ITEM as type when no target's type present.
                        }

                        /*
                         * An ITEM_NOT_IN_CLOUD notification is marked as resolved right away. If its target
                         * does not exist locally, an ITEM_NOT_IN_ACCOUNT notification is raised instead.
                         */

                        boolean sendBroadCast = false;

                        // If the target exists locally, the changes service is told the item was
                        // created and nothing is stored. The rewrite into ITEM_NOT_IN_ACCOUNT only
                        // happens for controller, device or RAB targets with no such notification
                        // on record yet, and then falls through to be stored; every other case
                        // ends the switch.
                        if (localNotification.getCode() == AviOnLocalNotificationCode.ITEM_NOT_IN_CLOUD.getCodeValue()) {

                            AviOnLocalNotification avionNotification = generateLocalNotification(localNotification, location, targets);

                            avionNotification.setStatus(AviOnLocalNotificationStatus.RESOLVED);
                            application.getChangesService().notificationUpdate(avionNotification);
                            // Only notifications that pass through this branch are also reported
                            // to the changes service as created below.
                            sendBroadCast = true;

                            String type = localNotification.getTarget().getType();
                            // Proceed to send a broadcast when the target item does no longer exist.
                            if (targetItem.isPresent()) {
                                application.getChangesService().itemCreated(targetItem.get());
                                break;
                            } else if ((AviOnLocalNotificationTargetItemType.CONTROLLER.getType().equals(type) || AviOnLocalNotificationTargetItemType.DEVICE.getType().equals(type) || AviOnLocalNotificationTargetItemType.RAB.getType().equals(type))
                                    && aviOnNotificationsCenter.getLocalNotificationByCodeAndTarget(AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT.getCodeValue(), new TargetItem(localNotification.getTarget().getAvid(), AviOnLocalNotificationTargetItemType.ITEM)) == null) {
                                Map<String, String> action = new HashMap<>();
                                action.put(AviOnLocalNotificationAction.TYPE.getAction(), AviOnLocalNotificationActionType.RECOVER_MESH_DEVICE.getType());
                                // The rewritten notification takes a new aviId from the current
                                // time in milliseconds instead of the resolved notification's id.
                                localNotification.setAviId(DateUtils.get().now().getTime());
                                localNotification.setCode(AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT.getCodeValue());
                                localNotification.setAction(action);
                                localNotification.setLevel(AviOnLocalNotificationLevel.CRITICAL.getLevel());
                                // The target type becomes ITEM, the type the duplicate check above
                                // looks for, so the same target does not raise a second
                                // ITEM_NOT_IN_ACCOUNT on later passes.
                                localNotification.getTarget().setType(AviOnLocalNotificationTargetItemType.ITEM.getType());

                                eventManager.post(new DeviceNotInAccountFoundEvent());
                            } else {
                                break;
                            }
                        }

                        // No targets found so this notification is no longer valid
                        if (targetItem.isPresent() || (!targets.isEmpty()) || localNotification.getCode() == AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT.getCodeValue()) {
                            // Stored only when a target was resolved or listed, or when the code
                            // is ITEM_NOT_IN_ACCOUNT, whose target is not expected to exist
                            // locally.
                            AviOnLocalNotification avionNotification = generateLocalNotification(localNotification, location, targets);

                            aviOnNotificationsCenter.addLocalNotification(avionNotification);
                            if (sendBroadCast) {
                                application.getChangesService().notificationCreate(avionNotification);
                            }

                            AviOnLogger.d(TAG, "updateLocalNotification call CREATE");
                            notifyModelUpdated(localNotificationRequest.getAction());
                        }
                    }
                }
                break;
            case UPDATE:
                 //Update from backend only worry about status and action
                aviOnNotificationsCenter.updateNotificationChangesExecutor(localNotification.getAviId(), location.getAviId(), localNotification.getAction(), localNotification.getStatus());
                AviOnLogger.d(TAG, "updateLocalNotification call UPDATE");
                notifyModelUpdated(localNotificationRequest.getAction());
                break;
            case DELETE:
                // Removal is keyed by the notification aviId together with the location aviId.
                aviOnNotificationsCenter.deleteNotificationChangesExecutor(localNotification.getAviId(), location.getAviId());
                AviOnLogger.d(TAG, "updateLocalNotification call DELETE");
                notifyModelUpdated(localNotificationRequest.getAction());
                break;
        }
    }

    /**
     * Update local notifications.
     *
     * @param location the location
     * @param locationDTO the location dto
     */
    private void updateLocalNotifications(Location location, LocationDTO locationDTO) {
        // Notifications are optional; when present, CREATEs solved in the same batch are purged
        // before any action is applied.
        if (locationDTO.getLocalNotifications() != null) {

            for (LocalNotificationAction localNotificationRequest : purgeSolvedNotifications(locationDTO.getLocalNotifications()))
                updateLocalNotification(localNotificationRequest, location);
        }
    }

    /**
     * Updates a location from the PushChangeResponse.
     *
     * @param locationRequest the locationRequest
     */
    private void updateLocation(LocationAction locationRequest) {
        // Applies one location action, only for an authenticated user and only when the action
        // reports changes. Within a location, schedules come first, then devices, groups, scenes,
        // controllers, RABs, countdowns and notifications, since later kinds look up items and
        // schedules created by earlier ones.
        if (User.isAuthenticated()) {
            LocationDTO location = locationRequest.getLocation();

            if (locationRequest.hasChanges()) {
                switch(locationRequest.getAction()) {
                    case CREATE:
                        // A location merged or regenerated after the user's last update replaces
                        // any copy with the same fetch ID: with a last update of 1000 and mergedUp
                        // 1500 the old location is removed before the new one is built.
                        if( location.getMergedUp() > User.getInstance().getLastUpdate() ||
                            location.getRegeneratedAt() > User.getInstance().getLastUpdate()){
                            Optional<Location> existingLocation = locationsManager.findLocation(location.getFetchID());
                            if(existingLocation.isPresent()) {
                                AviOnLogger.d(TAG, "updateLocation call REGENERATE");
                                locationsManager.removeLocation(existingLocation.get());
                            }
                        }

                        AviOnLogger.d(TAG, "updateLocation call CREATE");
                        // The new location is filled and populated before it is registered with
                        // the manager, so the broadcasts sent by the per-item updaters fire while
                        // it is not yet listed there.
                        Location locationToAdd = new Location(AviOnApplication.getInstance().getApplicationContext());
                        locationToAdd.fillData(location);

                        updateSchedules(location.getSchedules(), locationToAdd);

                        for (DeviceAction deviceRequest : location.getDevices())
                            updateDevice(deviceRequest, locationToAdd);
                        updateGroups(locationToAdd, location);
                        updateScenes(locationToAdd, location);
                        updateControllers(locationToAdd, location);
                        updateRabs(locationToAdd, location);

                        updateCountdowns(locationToAdd, location);

                        updateLocalNotifications(locationToAdd, location);

                        //Device states are applied again once all items of the location are in place.
                        for (DeviceAction deviceRequest : location.getDevices()) {
                            if(deviceRequest.getDevice() != null) {
                                stateChange(locationToAdd.findOperableItem(deviceRequest.getDevice().getUnitLocator()), deviceRequest.getDevice().getState());
                            }
                        }
                        locationsManager.addLocation(locationToAdd);
                        if(eventManager != null) {
                            eventManager.post(new FetchLocationEvent());
                        }
                        break;
                    case UPDATE:
                        AviOnLogger.d(TAG, "updateLocation call UPDATE");
                        if (User.isAuthenticated()) {
                            // UPDATE edits the stored location in place, found by fetch ID, and
                            // ignores unknown ones; unlike CREATE there is no second pass over
                            // device states.
                            Optional<Location> existingLocation = locationsManager.findLocation(location.getFetchID());
                            if(existingLocation.isPresent()) {
                                Location locationToUpdate = existingLocation.get();

                                locationToUpdate.update(location);

                                updateSchedules(location.getSchedules(), locationToUpdate);
                                for (DeviceAction deviceRequest : location.getDevices())
                                    updateDevice(deviceRequest, locationToUpdate);
                                updateGroups(locationToUpdate, location);
                                updateScenes(locationToUpdate, location);
                                updateControllers(locationToUpdate, location);
                                updateRabs(locationToUpdate, location);

                                updateCountdowns(locationToUpdate, location);

                                updateLocalNotifications(locationToUpdate, location);

                                locationsManager.updateLocation(locationToUpdate);
                            }
                        }
                        break;
                    case DELETE:
                        AviOnLogger.d(TAG, "updateLocation call DELETE");
                        // DELETE looks the location up with the DTO's getId(); a missing location
                        // is ignored.
                        Optional<Location> locationToRemove = locationsManager.findLocation(location.getId());
                        if(locationToRemove.isPresent())
                            locationsManager.removeLocation(locationToRemove.get());
                        break;
                }
            }
        }
    }

    /**
     * Updates a Rab from the PushChangeResponse.
     *
     * @param rabRequest the rabRequest
     * @param location the location
     */
    private void updateRab(RabAction rabRequest, Location location) {
        // Applies one RAB action: CREATE skips a taken unit locator and builds the RAB with its
        // SSID and hardware descriptor, UPDATE returns silently for unknown RABs, and DELETE
        // clears its location and removes it.
        RabDTO rab = rabRequest.getRab();
        switch(rabRequest.getAction()) {
            case CREATE:
                if(location.findItem(rab.getUnitLocator()) != null) {// there is already an item with the same avid
                    break;
                }
                Rab rabToAdd = new Rab(rab.getId());
                rabToAdd.setName(rab.getName());
                setThumbnail(rab.getThumbnail(), rabToAdd);
                rabToAdd.setPictureURL(rab.getThumbnail());
                rabToAdd.setSsid(rab.getSsid());

                createHardwareDescriptor(rab, rabToAdd);
                location.addItem(rabToAdd);
                updateRemoteStatus(rabToAdd,rab.getRemoteStatus());
                meshStatusChange(rabToAdd, rab.getMeshStatus());

                ChangesListener.getInstance().register( rabToAdd);

                AviOnLogger.d(TAG, "updateRab call CREATE");
                notifyModelUpdated(rabRequest.getAction());
                break;
            case UPDATE:
                Rab rabToUpdate = (Rab)location.findItem(rab.getUnitLocator());
                if(rabToUpdate == null) {
                    return;
                }
                if(!StringUtils.isNullOrEmpty(rab.getName())) {
                    rabToUpdate.setName(rab.getName());
                }

                // Status-driven fields are applied only when the DTO has a remote status. The SSID
                // is replaced only by a non-empty value, and the authentication method, read as an
                // index into AuthenticationMethod.values(), leaves the current one when it is
                // UNDEFINED.
                if(!Strings.isNullOrEmpty(rab.getRemoteStatus())){
                    boolean hasSsid = !Strings.isNullOrEmpty(rab.getSsid());
                    RemoteStatus rabRemoteStatus = RemoteStatus.Companion.fromDescription(rab.getRemoteStatus());
                    if(hasSsid) {
                        rabToUpdate.setSsid(rab.getSsid());
                    }
                    Rab.AuthenticationMethod method = Rab.AuthenticationMethod.values()[rab.getAuthenticationMethod()];
                    if(!method.equals(Rab.AuthenticationMethod.UNDEFINED)) {
                        rabToUpdate.setAuthenticationMethod(method);
                    }
                    // The previous status is read before it is overwritten so the transition can
                    // be classified: any status to UPDATING posts OTIInProgressEvent, UPDATING to
                    // ONLINE posts OTICompletedEvent, and UPDATING to another status or a new
                    // UNDEFINED posts neither. RabStatusUpdatedEvent is posted whenever a status
                    // is present, changed or not.
                    RemoteStatus current = rabToUpdate.getHardwareDescriptor().getRemoteStatus();
                    rabToUpdate.getHardwareDescriptor().setRemoteStatus(rabRemoteStatus);
                    eventManager.post(new RabStatusUpdatedEvent(rabToUpdate));

                    //Send different events to reporting OTI
                    if(!rabRemoteStatus.equals(current)) {
                        if (!rabRemoteStatus.equals(RemoteStatus.UNDEFINED)) {
                            if (rabRemoteStatus.equals(RemoteStatus.UPDATING)) {
                                eventManager.post(new OTIInProgressEvent(rabToUpdate));
                            } else if (current.equals(RemoteStatus.UPDATING)) {
                                if (rabRemoteStatus.equals(RemoteStatus.ONLINE)) {
                                    eventManager.post(new OTICompletedEvent(rabToUpdate));
                                }
                            }
                        }
                    }
                }
                updateFirmwareVersion(rab, rabToUpdate);
                updateRemoteStatus(rabToUpdate, rab.getRemoteStatus());
                meshStatusChange(rabToUpdate, rab.getMeshStatus());
                setThumbnail(rab.getThumbnail(), rabToUpdate);
                AviOnLogger.d(TAG, "updateRab call UPDATE");
                notifyModelUpdated(rabRequest.getAction(), rabToUpdate);
                break;
            case DELETE:
                Rab rabToRemove = (Rab)location.findItem(rab.getUnitLocator());
                if(rabToRemove != null) {
                    rabToRemove.setLocation(null);
                    location.removeItem(rabToRemove);
                    AviOnLogger.d(TAG, "updateRab call DELETE");
                    notifyModelUpdated(rabRequest.getAction());
                }
                break;
        }

    }

    /**
     * Update rabs.
     *
     * @param location the location
     * @param locationDTO the location dto
     */
    private void updateRabs(Location location, LocationDTO locationDTO) {
        for (RabAction rabRequest : locationDTO.getRabs())
            updateRab(rabRequest, location);
    }

    /**
     * Update remote status.
     *
     * @param item the item
     * @param remoteStatus the remote status
     */
    private void updateRemoteStatus(HardwareDescriptorable item, String remoteStatus) {
        // A null or empty status leaves the descriptor as it is; otherwise the description is
        // mapped through RemoteStatus.fromDescription.
        if(!Strings.isNullOrEmpty(remoteStatus)){
            item.getHardwareDescriptor().setRemoteStatus(RemoteStatus.Companion.fromDescription(remoteStatus));
        }
    }

    /**
     * Updates scenes from the PushChangeResponse.
     *
     * @param locationDTO the locationDTO
     * @param location the location
     */
    private void updateScenes(Location location, LocationDTO locationDTO) {
        // Scenes are optional in the DTO, so a null list is skipped.
        if (locationDTO.getScenes() != null)
            for (PushChangesResponse.SceneAction scene : locationDTO.getScenes())
                updateScene(scene, location);
    }

    /**
     * Updates schedules from the PushChangeResponse.
     *
     * @param lScheduleRequest the lScheduleRequest
     * @param location the location
     */
    private void updateSchedules(List<ScheduleAction> lScheduleRequest, Location location) {
        // Applies schedule actions in order; the list itself has no null guard. CREATE ignores ids
        // already present, UPDATE ignores unknown ids, and DELETE clears the schedule's location
        // and removes it, broadcasting with the schedule id.
        for(ScheduleAction scheduleRequest : lScheduleRequest) {
            ScheduleDTO scheduleDTO = scheduleRequest.getSchedule();
            switch(scheduleRequest.getAction()) {
                case CREATE:
                    if(location.getSchedule(scheduleDTO.getId()) != null) // there is already an item with the same unit locator
                        break;
                    ScheduleRangeDTO range = scheduleDTO.getRange();

                    // Defaults used when the range or one of its ends is missing; an end given as
                    // a string is parsed with Time.fromString.
                    Time startDefault = new Time(6,0);
                    Time endDefault = new Time(18,0);
                    if(range != null) {
                        if (range.getStart() != null)
                            startDefault = Time.fromString(range.getStart());
                        if (range.getEnd() != null)
                            endDefault = Time.fromString(range.getEnd());
                    }
                    // Created through the location, so the schedule belongs to it before the
                    // fields below are set.
                    Schedule scheduleToCreate = location.createSchedule(startDefault, endDefault);
                    scheduleToCreate.setAviId(scheduleDTO.getId());
                    scheduleToCreate.setName(scheduleDTO.getName());
                    if(range != null) {
                        scheduleToCreate.setSunset(range.getSunset());
                        scheduleToCreate.setSunrise(range.getSunrise());
                    }
                    scheduleToCreate.setOnOffMode(parseScheduleMode(scheduleDTO.getMode()));
                    scheduleToCreate.setDimValue(parseScheduleDim(scheduleDTO.getDim()));
                    // Each day string is matched against the Day.all() abbreviations; unmatched
                    // strings are dropped and a null list gives no days.
                    List<Day> daysToAdd = Lists.newArrayList();
                    if(scheduleDTO.getDays()!= null)
                        for (String dayRequest : scheduleDTO.getDays())
                            for (Day day : Day.all())
                                if (day.getAbbreviation().equals(dayRequest)) {
                                    daysToAdd.add(day);
                                    break;
                                }
                    scheduleToCreate.setDays(daysToAdd);

                    AviOnLogger.d(TAG, "updateSchedule call CREATE");
                    notifyModelUpdated(scheduleRequest.getAction(), scheduleToCreate);
                    break;
                case UPDATE:
                    Schedule scheduleToEdit = location.getSchedule(scheduleDTO.getId());
                    if(scheduleToEdit == null) {
                        break;
                    }
                    if(!StringUtils.isNullOrEmpty(scheduleDTO.getName())) {
                        scheduleToEdit.setName(scheduleDTO.getName());
                    }
                    // On UPDATE an absent range keeps the timing; a present range keeps each end
                    // that is null or empty and always overwrites sunset and sunrise from the DTO.
                    ScheduleRangeDTO rangeEdit = scheduleDTO.getRange();
                    if(rangeEdit != null) {
                        Time start = scheduleToEdit.getEffectiveStartTime();
                        if(!StringUtils.isNullOrEmpty(rangeEdit.getStart()))
                            start = Time.fromString(rangeEdit.getStart());
                        Time end = scheduleToEdit.getEffectiveEndTime();
                        if(!StringUtils.isNullOrEmpty(rangeEdit.getEnd()))
                            end = Time.fromString(rangeEdit.getEnd());

                        scheduleToEdit.setTiming(start, end);
                        scheduleToEdit.setSunset(rangeEdit.getSunset());
                        scheduleToEdit.setSunrise(rangeEdit.getSunrise());
                    }
                    // Mode and days change only when sent; the dim value is applied on create
                    // only.
                    if(scheduleDTO.getMode() != null)
                        scheduleToEdit.setOnOffMode(parseScheduleMode(scheduleDTO.getMode()));
                    if(scheduleDTO.getDays() != null) {
                        daysToAdd = Lists.newArrayList();
                        for (String dayRequest : scheduleDTO.getDays()) {
                            for (Day day : Day.all()) {
                                if (day.getAbbreviation().equals(dayRequest)) {
                                    daysToAdd.add(day);
                                    break;
                                }
                            }
                        }
                        scheduleToEdit.setDays(daysToAdd);
                    }
                    AviOnLogger.d(TAG, "updateSchedule call UPDATE");
                    notifyModelUpdated(scheduleRequest.getAction(), scheduleToEdit);
                    break;
                case DELETE:
                    Schedule scheduleToRemove = location.getSchedule(scheduleDTO.getId());
                    if(scheduleToRemove != null) {
                        scheduleToRemove.setLocation(null);
                        location.removeSchedule(scheduleToRemove);
                        AviOnLogger.d(TAG, "updateSchedule call DELETE");
                        // The broadcast carries the schedule id through the long overload.
                        notifyModelUpdated(scheduleRequest.getAction(), scheduleDTO.getId());
                    }
                    break;
            }
        }
    }

    /**
     * Supplies this class's tag to the base executor.
     */
    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Executes a <b>Candlelight</b> operation.
     *
     * @param operableItem the operable item
     * @param hsAndCCT the hs and cct
     */
    public void candlelight(OperableItem operableItem, List<Integer> hsAndCCT) {
        // Pattern shared by the operation methods below: build the change, push it, apply the
        // response, broadcast UPDATE for the item. pushChanges handles its own failures and
        // returns a response, so this catch mainly sees errors from building the change or
        // applying the response; when building fails, changes is null and the handler only
        // broadcasts NO_CHANGES_APPLIED.
        PushChanges changes = null;
        try {
            changes = PushChanges.candlelight(operableItem, hsAndCCT);
            updateModel(pushChanges(changes));
            notifyModelUpdated(ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, ChangesAction.UPDATE, operableItem, changes);
        }
    }

    /**
     * Executes a <b>Color</b> operation.
     *
     * @param operableItem the operable item
     * @param colorModeString the color mode string
     * @param values the values
     */
    public void colorOperableItem(OperableItem operableItem, String colorModeString, List<Integer> values) {
        // Same build, push, apply and broadcast sequence as candlelight; the colour mode string
        // and values are handed to PushChanges.colorStateChanges.
        PushChanges changes = null;
        try {
            changes = PushChanges.colorStateChanges(operableItem, colorModeString, values);
            updateModel(pushChanges(changes));
            notifyModelUpdated(ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, ChangesAction.UPDATE, operableItem, changes);
        }
    }

    /**
     * Executes a <b>Dimming</b> operation.
     *
     * @param operableItem the operable item
     * @param value the value
     */
    public void dimOperableItem(OperableItem operableItem, int value) {
        // A network failure during the push is queued inside pushChanges, which then returns a
        // default PushChangesResponse; this method still applies that response and broadcasts
        // UPDATE for the item.
        PushChanges changes = null;
        try {
            changes = PushChanges.dimStateChanges(value, operableItem);
            updateModel(pushChanges(changes));
            notifyModelUpdated(ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, ChangesAction.UPDATE, operableItem, changes);
        }
    }

    /**
     * Gets changes from the cloud.
     *
     * @param reset means restore locations to empty to reset all location caches.
     * @return the <code>ServerIssues</code> got if some error or warning
     * happens fetching the changes. <code>NONE</code> otherwise.
     */
    public ServerIssues getAllChanges(boolean reset) {
        // Fetches location changes and reports the outcome as a ServerIssues value, starting from
        // GENERIC_ERROR. With reset the session's locations are cleared and the fetch starts from
        // a last update of 0; otherwise it is incremental. NONE is returned only when the final
        // response reports hasChanges, and a missing changes list gives CHANGES_ERROR.
        ServerIssues serverIssues = ServerIssues.GENERIC_ERROR;
        LocationsChangeResponse locationsChangeResponse = null;
        try {
            if(reset) {
                session.resetLocations();
                // Full fetch, ignoring the last update.
                locationsChangeResponse = pullChanges(false);
            }
            else {
                // Incremental fetch since the last update.
                locationsChangeResponse = pullChanges(true);
            }
            if(locationsChangeResponse.getChanges() == null) {
                serverIssues = ServerIssues.CHANGES_ERROR;
            }
            else {
                updateModel(locationsChangeResponse);
            }
        } catch (Exception e) {
            Log.d(TAG, "getAllChanges ::: restExceptionHandler: "+e.toString());
            restExceptionHandler(e, ChangesAction.UPDATE, null, null);
            e.printStackTrace();
            // AvionServerIssue maps through its generic error, a SocketTimeoutException cause
            // gives NO_RESPONDING, other HTTP status errors go through ServerIssuesHandler, and
            // anything else gives CHANGES_ERROR. restExceptionHandler has already run without
            // changes, so besides logging and any logout or credential refresh it only broadcasts
            // NO_CHANGES_APPLIED.
            if (e instanceof AvionServerIssue) {
                AvionServerIssue ex = (AvionServerIssue) e;
                serverIssues = ServerIssuesHandler.Companion.getServerIssues(ex.getGenericError());
            }
            else if(e.getCause() instanceof SocketTimeoutException) {
                serverIssues = ServerIssues.NO_RESPONDING;
            }
            else if (e instanceof HttpStatusCodeException) {
                HttpStatusCodeException ex = (HttpStatusCodeException) e;
                serverIssues = ServerIssuesHandler.Companion.getServerIssues(ex);
            }
            else{
                serverIssues = ServerIssues.CHANGES_ERROR;
            }
        }
        finally {
            if(locationsChangeResponse != null) {
                // pullChanges already follows the pages, so this extra incremental pull runs only
                // when the returned response still reports more.
                if (locationsChangeResponse.hasMore()) {
                    pullChanges();
                } else if (locationsChangeResponse.hasChanges()) {
                    serverIssues = ServerIssues.NONE;
                }
            }
        }

        return serverIssues;
    }

    /**
     * Gets the controller configuration type, according to if have a motion sensor or multiple controllers
     * with configuration.
     *
     * @return the controller configuration type
     */
    public Type getControllerConfigurationType(int vendorCode, int productCode) {

        // Order decides the type: motion sensor plus behaviors gives MC_WONG_SENSOR before motion
        // alone gives ECO_SENSOR, then the fixed vendor and product pair, then custom association
        // plus multiple controller for SCENE_CONTROLLER. A product with both motion and scene
        // features is therefore typed as a sensor, and a product missing from the catalogue is
        // GENERIC unless it is that fixed pair.
        if (productsManager.find(vendorCode, productCode).isPresent() && ((Product)productsManager.find(vendorCode, productCode).get()).hasFeature(Feature.MOTION_SENSOR) && ((Product)productsManager.find(vendorCode, productCode).get()).hasFeature(Feature.BEHAVIORS)) {
            return Type.MC_WONG_SENSOR;
        }
        else if (productsManager.find(vendorCode, productCode).isPresent() && ((Product)productsManager.find(vendorCode, productCode).get()).hasFeature(Feature.MOTION_SENSOR)){
            return Type.ECO_SENSOR;
        }
        else if (vendorCode == 0x16 && productCode == 0x03){ //Cree Backlight
            return Type.CREE_BACKLIGHT;
        }
        else if (productsManager.find(vendorCode, productCode).isPresent() && ((Product)productsManager.find(vendorCode, productCode).get()).hasFeature(Feature.CUSTOM_ASSOCIATION) && ((Product)productsManager.find(vendorCode, productCode).get()).hasFeature(Feature.MULTIPLE_CONTROLLER)) {
            return Type.SCENE_CONTROLLER;
        }
        else
            return Type.GENERIC;
    }

    /**
     * Gets the pending changes highest retry.
     *
     * @return the pending changes highest retry
     */
    public int getPendingChangesHighestRetry() {
        // Value computed by the last getPendingChanges run, which only sendPendingChanges
        // triggers; 0 before any run.
        return pendingChangesHighestRetry;
    }

    @Override
    protected RestTemplate getRestTemplate() {
        // The base class gets its REST template from the generated client.
        return myRestClient.getRestTemplate();
    }

    /**
     * Executes a <b>Power</b> operation.
     *
     * @param operableItem the operable item
     * @param value the value
     */
    public void powerOperableItem(OperableItem operableItem, boolean value) {
        // Same sequence for power; on success the item's id rides on the UPDATE broadcast.
        PushChanges changes = null;
        try {
            changes = PushChanges.powerStateChanges(operableItem, value);
            updateModel(pushChanges(changes));
            notifyModelUpdated(ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, ChangesAction.UPDATE, operableItem, changes);
        }
    }

    /**
     * Performs change pull with caching.
     *
     * @return the locations change response
     */
    public LocationsChangeResponse pullChanges() {
        // Incremental pull: the user's stored last update is sent.
        return pullChanges(true);
    }

    /**
     * Push a set of changes to the cloud.
     *
     * @param changes the changes to be pushed
     * @return the push changes response
     */
    public PushChangesResponse pushChanges(PushChanges changes) {
        // Non-pending push, so a failure is queued as a pending change by restExceptionHandler
        // when it is not a 400.
        return pushChanges(changes, false);
    }

    /**
     * Push a single item change to the cloud.
     *
     * @param operableItem the operable item
     * @param action the action
     */
    public void pushItemChange(Item operableItem, ChangesAction action) {
        // Builds the change from the item's type tag, passing whether the BLE mesh is active; tags
        // other than the five handled leave changes null. The broadcast uses the caller's action,
        // e.g. DELETE for a removed item.
        PushChanges changes = null;
        try {
            boolean bleConnected = session.getBluetoothLeService().isMeshActive();
            switch(operableItem.getTypeTag()) {
                case DEVICE:
                    changes = PushChanges.createPushChanges(action, (Device) operableItem, bleConnected);
                    break;
                case SCENE:
                    changes = PushChanges.createPushChanges(action, (Scene) operableItem, bleConnected);
                    break;
                case GROUP:
                    changes = PushChanges.createPushChanges(action, (Group) operableItem, bleConnected);
                    break;
                case CONTROLLER:
                    changes = PushChanges.createPushChanges(action, (Controller) operableItem, bleConnected);
                    break;
                case RAB:
                    changes = PushChanges.createPushChanges(action, (Rab) operableItem, bleConnected);
                    break;
            }
            updateModel(pushChanges(changes));
            AviOnLogger.d(TAG, "pushItemChange call");
            notifyModelUpdated(action, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, action, operableItem, changes);
        }
    }

    /**
     * Push a single change to the cloud related to the version of the unit.
     *
     * @param operableItem the operable item
     */
    public void pushItemVersionChange(HardwareDescriptorable operableItem) {
        // Hardware entities that are not Items are pushed as well, but the broadcast and the error
        // handler then get a null entity and carry no id.
        ChangesAction action = ChangesAction.UPDATE;
        PushChanges changes = null;
        Item item = null;
        try {
            if(operableItem instanceof Item) {
                item = (Item) operableItem;
            }
            changes = PushChanges.createVersionPushChange(operableItem, session.getBluetoothLeService().isMeshActive());
            updateModel(pushChanges(changes));
            AviOnLogger.d(TAG, "pushItemChange call");
            notifyModelUpdated(action, item);
        } catch (Exception e) {
            restExceptionHandler(e, action, item, changes);
        }
    }

    /**
     * Push location change.
     *
     * @param location the location
     * @param action the action
     */
    public void pushLocationChange(Location location, ChangesAction action) {
        // The location's own aviId rides on the broadcast, and on failure the location is passed
        // to the handler as the entity.
        PushChanges changes = null;
        try {
            changes = PushChanges.createPushChanges(action, location, session.getBluetoothLeService().isMeshActive());
            updateModel(pushChanges(changes));
            AviOnLogger.d(TAG, "pushLocationChange call");
            notifyModelUpdated(action, location);
        } catch (Exception e) {
            restExceptionHandler(e, action, location, changes);
        }
    }

    /**
     * Sync a new changes batch with the server.
     *
     * @return true, if the regenerated changes response has changes
     */
    public boolean regenerateChanges() {
        // Asks the server to regenerate the change set. Returns false at once when the lock is
        // held, and also when the call fails; failures are only logged and do not go through
        // restExceptionHandler. The lock is released in finally.
        AviOnLogger.i(TAG, "regenerate changes");
        if (isLocked()) {
            AviOnLogger.w(TAG, "regenerate changes aborted");
            return false;
        }
        lock();
        LocationsChangeResponse changes = null;
        try {
            changes = myRestClient.regenerateChanges();
            updateModel(changes);
            return changes.hasChanges();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "regenerateChanges ::: restExceptionHandler: "+e.toString());
            return false;
        }
        finally {
            unlockIfNeeded();
            AviOnLogger.i(TAG, "regenerate changes finished");
        }
    }

    /**
     * Handles differently each exception cause.
     *
     * @param e the e
     * @param action the action
     * @param item the item
     */
    public void restExceptionHandler(Exception e, ChangesAction action, Entity item, PushChanges changes) {
        // Non-pending overload, so changes passed in may be queued for later.
        restExceptionHandler(e, action, item, changes, false);
    }

    /**
     * Downloads a thumbnail image.
     *
     * @param pictureID Thumbnail ID
     */
    @Background
    public void saveThumbnail(String pictureID) {
        // @Background makes the generated class run this off the calling thread; empty IDs are
        // ignored and download failures are only logged.
        if (!StringUtils.isNullOrEmpty(pictureID)) {
            try {
                PictureMapper.saveBitmap(pictureID);
                Log.d(TAG, "ok to download image");
            } catch (Exception e) {
                Log.e(TAG, "Fail to download image");
            }
        }
    }

    /**
     * Executes a <b>Scene</b> operation.
     *
     * @param operableItem the operable item
     * @param action the action
     */

    public void sceneChangeAction(OperableItem operableItem, BluetoothLeService.SceneAction action, boolean value) {
        // Passes the scene action and flag to PushChanges.sceneStateChanges, then follows the same
        // push, apply and broadcast steps.
        PushChanges changes = null;
        try {
            changes = PushChanges.sceneStateChanges(operableItem, action, value);
            updateModel(pushChanges(changes));
            notifyModelUpdated(ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            restExceptionHandler(e, ChangesAction.UPDATE, operableItem, changes);
        }
    }

    /**
     * Sync device images with the server.
     */
    public void sendDevicesImages() {
        // Uploads pending pictures location by location. A location with items still to upload,
        // while the lock is free, has each picture encoded and sent under the lock and the
        // server's response applied as a change set. Otherwise session items whose pictures are
        // not downloaded are queued through setThumbnail; that branch runs once for every location
        // that takes it.
        Log.d(TAG, "sendDevicesImages, lock: " + isLocked());
        for (final Location loc : locationsManager.getLocations()) {
            // Get all operable items with a picture pending to upload
            Iterable<Item> items = Iterables.filter(loc.getItems(), input -> !input.isPictureUploaded());
            if (!isLocked() && items.iterator().hasNext()) {
                try {
                    lock();
                    Log.d(TAG, "sendDevicesImages lock");
                    for (final Item operableItem : items) {
                        Log.d(TAG, "image for operableItem: " + operableItem.toString());

                        String type = ImageChange.DEVICES_TYPE;
                        // Hardware items upload as devices; the others as groups when tagged GROUP
                        // and as scenes otherwise.
                        if (!(operableItem instanceof HardwareDescriptorable)) {
                            type = Tag.GROUP.equals(operableItem.getTypeTag()) ? ImageChange.GROUPS_TYPE : ImageChange.SCENES_TYPE;
                        }
                        // Base64 of the file at the item's picture ID; an empty result skips the
                        // item.
                        String pictureBase64 = BitmapUtils.encodeImageFromPath(operableItem.getPictureID());
                        if (!StringUtils.isNullOrEmpty(pictureBase64)) {
                            try {
                                ImageChange imageChange = new ImageChange(User.getInstance().getLastUpdate(), pictureBase64, type);
                                // A failure for one item is logged and the loop moves on to the
                                // next.
                                updateModel(myRestClient.sendImage(loc.getAviId(), type, operableItem.getAviId(), imageChange));
                            } catch (Exception e) {
                                AviOnLogger.e(TAG, "Fail to send image");
                            }
                        }
                    }
                } catch (Exception e) {
                    AviOnLogger.e(TAG, "Fail to send image loop");
                } finally {
                    unlockIfNeeded();
                }
                Log.d(TAG, "sendDevicesImages unlock");
            } else {
                Log.d(TAG, "pending image download");
                for (OperableItem operableItem : session.getOperableItems()) {
                    if (!operableItem.isPictureDownloaded()) {
                        Log.d(TAG, "download Thumbnail");
                        setThumbnail(operableItem.getPictureURL(), operableItem);
                    }
                }
            }
        }
    }

    /**
     * This method sends the already stored pending changes.
     */
    public void sendPendingChanges() {
        // Sends all stored pending changes as one merged batch marked as pending, so failures are
        // not queued a second time and HTTP errors other than 400 record a failed attempt. Only a
        // response flagged as updated applies the model, clears the pending changes, saves the
        // user and broadcasts UPDATE.
        if (User.isAuthenticated()) {
            PushChangesResponse response = pushChanges(getPendingChanges(), true);
            if (response.isUpdated()) {
                updateModel(response);
                User.getInstance().getChanges().changesCompleted();
                UserManager.saveCurrentUser();
                AviOnLogger.d(TAG, "sendPendingChanges call");
                notifyModelUpdated(ChangesAction.UPDATE);
            }
        }
    }

    /**
     * Update credentials.
     *
     * @param credentials the credentials
     * @param userToLogin the user to login
     */
    public void updateCredentials(Credentials credentials, User userToLogin) {
        // Stores the credentials on the user object only; callers save the user afterwards, as
        // updateCredentials() and updateModel do.
        userToLogin.updateCredentials(credentials);
    }

    /**
     * Updates data model with new instances according to the new changes
     * announced on the push changes response.
     *
     * @param lLocationRequest the l location request
     */
    public void updateLocations(List<LocationAction> lLocationRequest) {
        // Applies location actions in the order the server sent them.
        for(LocationAction locationRequest : lLocationRequest)
            updateLocation(locationRequest);
    }

    /**
     * Updates the data model with the changes given, then sends the
     * intent to notify about the performed action.
     *
     * @param changes the changes
     */
    protected void updateModel(PushChangesResponse changes) {
        // Push responses change the model only when they carry changes, and the new last update is
        // saved only when the app is not logging in.
        if (User.isAuthenticated()) {
            if (changes.hasChanges() && changes.getChanges() != null)
                updateLocations(changes.getChanges());

            AviOnLogger.i(TAG, "PushChangesResponse updated_at: " + changes.getLastUpdate());

            if(!AviOnApplication.getInstance().isLoggingIn()) {
                AviOnLogger.d(TAG, "saving PushChangesResponse updated_at: " + changes.getLastUpdate());

                User instance = User.getInstance();
                instance.setLastUpdate(changes.getLastUpdate());
                User.setCurrentUser(instance);
                UserManager.saveCurrentUser();
            }
        }
    }

    /**
     * Updates the scene from the PushChangeResponse.
     *
     * @param sceneRequest the sceneRequest
     * @param location the location
     */
    public void updateScene(PushChangesResponse.SceneAction sceneRequest, Location location) {
        // Applies one scene action. CREATE skips a taken unit locator and applies the scene's own
        // state before adding it; every new scene gets a Transition, left at its defaults when the
        // DTO has none. Members are resolved with findAllOperableItem, and members whose item is
        // missing are skipped.
        SceneDTO scene = sceneRequest.getScene();
        switch(sceneRequest.getAction()) {
            case CREATE:
                if(location.findItem(scene.getUnitLocator()) != null) { // there is already an item with the same unit locator
                    break;
                }
                Scene sceneToAdd = new Scene(scene.getId());
                sceneToAdd.setName(scene.getName());
                setThumbnail(scene.getThumbnail(), sceneToAdd);
                sceneToAdd.setPictureURL(scene.getThumbnail());
                stateChange(sceneToAdd, scene.getState());

                associateSchedule(scene.getSchedules(), location, sceneToAdd);
                setFavorite(location, sceneToAdd, scene);

                Transition transitionToAdd = new Transition();
                TransitionDTO transitionDTO = scene.getTransitionDTO();
                if(transitionDTO != null) {
                    transitionToAdd.setSelectedTransition(transitionDTO.getTransitionType());
                    transitionToAdd.setTransitionEnabled(transitionDTO.getTransitionEnabled());
                    transitionToAdd.setTargetSceneId(transitionDTO.getSceneId());
                    transitionToAdd.setDuration(transitionDTO.getDuration());
                }

                sceneToAdd.addTransition(transitionToAdd);

                if(scene.getMembers() != null) {
                    for (MemberDTO memberDTO : scene.getMembers()) {
                        Optional<OperableItem> operableItem = location.findAllOperableItem(memberDTO.getAviId());
                        if (operableItem.isPresent()) {
                            OperableItem item = operableItem.get();
                            sceneToAdd.addMember(new SceneMember(item, getOperationsList(memberDTO.getAviId(), memberDTO.getState(), location)));
                        }
                    }
                }
                location.addItem(sceneToAdd);
                ChangesListener.getInstance().register(sceneToAdd);
                AviOnLogger.d(TAG, "updateScene call CREATE");
                notifyModelUpdated(sceneRequest.getAction());
                break;
            case UPDATE:
                Scene sceneToUpdate = (Scene) location.findItem(scene.getUnitLocator());
                if(sceneToUpdate == null) {
                    return;
                }
                // Name and picture URL are overwritten as sent, unlike devices and groups, which
                // keep their name when an empty one arrives.
                sceneToUpdate.setName(scene.getName());
                setThumbnail(scene.getThumbnail(), sceneToUpdate);
                sceneToUpdate.setPictureURL(scene.getThumbnail());
                stateChange(sceneToUpdate, scene.getState());

                associateSchedule(scene.getSchedules(), location, sceneToUpdate);
                setFavorite(location, sceneToUpdate, scene);

                TransitionDTO transitionDTOtoUpdate = scene.getTransitionDTO();
                Transition transitionToUpdate = sceneToUpdate.getTransition();
                if(transitionDTOtoUpdate != null) {
                    transitionToUpdate.setSelectedTransition(transitionDTOtoUpdate.getTransitionType());
                    transitionToUpdate.setTransitionEnabled(transitionDTOtoUpdate.getTransitionEnabled());
                    transitionToUpdate.setTargetSceneId(transitionDTOtoUpdate.getSceneId());
                    transitionToUpdate.setDuration(transitionDTOtoUpdate.getDuration());
                }

                sceneToUpdate.addTransition(transitionToUpdate);

                // "remove" removes a SceneMember built from the item, "update" re-adds the
                // existing member located with indexOf, and any other action adds a new member
                // with the operations parsed from the DTO. Members whose item findOperableItem
                // does not find are skipped.
                if(scene.getMembers() != null) {
                    for (MemberDTO memberDTO : scene.getMembers()) {
                        if (location.findOperableItem(memberDTO.getAviId()).isPresent()) {
                            if (("remove").equals(memberDTO.getAction())) {
                                sceneToUpdate.removeMember(new SceneMember(location.findOperableItem(memberDTO.getAviId()).get()));
                            } else {
                                List<Operation> list = getOperationsList(memberDTO.getAviId(), memberDTO.getState(), location);
                                sceneToUpdate.addMember(("update").equals(memberDTO.getAction()) ? sceneToUpdate.getMembers().get(sceneToUpdate.getMembers().indexOf(new SceneMember(location.findOperableItem(memberDTO.getAviId()).get()))) : new SceneMember(location.findOperableItem(memberDTO.getAviId()).get(), list));
                            }
                        }
                    }
                }
                AviOnLogger.d(TAG, "updateScene call UPDATE");
                notifyModelUpdated(sceneRequest.getAction(), sceneToUpdate);
                break;
            case DELETE:
                Scene sceneToRemove = (Scene) location.findItem(scene.getUnitLocator());
                // An unknown scene returns without broadcasting.
                if(location.findItem(scene.getUnitLocator()) == null)
                    return;
                if(sceneToRemove != null) {
                    sceneToRemove.setLocation(null);
                    location.removeItem(sceneToRemove);
                    AviOnLogger.d(TAG, "updateScene call DELETE");
                    notifyModelUpdated(sceneRequest.getAction());
                }
                break;
        }
    }

    /**
     * Send a notification for model updated action.
     *
     * @param action the action
     * @param item the item
     */
    public void notifyModelUpdated(ChangesAction action, Entity item) {
        // Entities map to their aviId and null maps to -1, which the long overload leaves out of
        // the intent.
        notifyModelUpdated (action, item != null ? item.getAviId(): -1);
    }

    /**
     * Pulls one page of changes and follows further pages recursively. Returns null when the lock
     * is held, or after the credential refresh when the server answers 401. Other HTTP errors are
     * rethrown as AvionServerIssue and other exceptions unchanged.
     */
    public LocationsChangeResponse pullChanges(boolean checkOldLastUpdate) {
        AviOnLogger.i(TAG, "pull changes");
        if (isLocked()) {
            AviOnLogger.w(TAG, "pull changes aborted");
            return null;
        }
        lock();
        LocationsChangeResponse changes = null;
        try {
            long lastUpdate = User.getInstance().getLastUpdate();
            if (!checkOldLastUpdate)
                lastUpdate = 0;
            try {
                changes = myRestClient.getChanges(lastUpdate, morePages);
            } catch (Exception e) {
                AviOnLogger.i(TAG, "Error getting changes from server");
                e.printStackTrace();
                if (e instanceof HttpStatusCodeException) {
                    HttpStatusCodeException ex = (HttpStatusCodeException) e;
                    if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                        restExceptionHandler(e, ChangesAction.UPDATE, null, null);
                    }
                    else{
                        throw new AvionServerIssue(ex);
                    }
                }
                else {
                    throw e;
                }
            }
            finally {
                // The lock is released before pages are processed, so the recursive call below can
                // take it again.
                unlockIfNeeded();
                AviOnLogger.i(TAG, "pull changes finished");
            }
            if(changes != null) {
                // While pages remain, sync is stopped, this page's locations are applied directly,
                // the morePages value is stored and the thread sleeps the delay the server asks
                // for before pulling again; getMore() of 2 makes the next call send 2 with the
                // same last update. Only the last page is returned, so the caller's updateModel
                // stores the last update from that page alone.
                if (changes.hasMore()) {
                    AviOnApplication.getInstance().getChangesService().stopSync();
                    AviOnLogger.i(TAG, "pullChanges updated_at: " + changes.getLastUpdate());
                    updateLocations(changes.getChanges());
                    morePages = changes.getMore();
                    AviOnLogger.i(TAG, "stop sync changes");
                    ThreadUtils.sleep(changes.getDelayWithValidationInSeconds());
                    return pullChanges(true);
                } else {
                    // On the last page the cursor is cleared and sync restarts.
                    morePages = 0;
                    AviOnLogger.i(TAG, "start sync changes");
                    AviOnApplication.getInstance().getChangesService().startSync(false);
                    return changes;
                }
            }
        }
        finally {
            // Reset on every exit, including errors; in the recursion the nested call resets it
            // after it has already sent its value.
            morePages = 0;
        }
        return changes;
    }

    /**
     * Push a set of changes to the cloud.
     *
     * @param changes the changes to be pushed
     * @param isPendingChanges the is pending changes
     * @return the push changes response
     */
    public PushChangesResponse pushChanges(PushChanges changes, boolean isPendingChanges) {
        // Pushes one change set while sync is stopped and the lock is held, returning the default
        // response when the push fails. The finally block runs after failures too: the user's last
        // update takes the value of whatever response push holds unless the app is logging in,
        // then the lock is released and sync restarts.
        AviOnLogger.i(TAG, "push changes");
        AviOnApplication.getInstance().getChangesService().stopSync();
        lock();
        PushChangesResponse push = new PushChangesResponse();
        try {
            changes.setLastUpdate(User.getInstance().getLastUpdate());
            push = myRestClient.pushChanges(changes);
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            // For pending changes, a 4xx other than 400 or any 5xx counts as a failed attempt
            // saved on the user; a 400 and everything else go to restExceptionHandler.
            if (isPendingChanges && !e.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                User.getInstance().getChanges().changeFailed();
                UserManager.saveCurrentUser();
            } else
                restExceptionHandler(e, ChangesAction.UPDATE, null, changes, isPendingChanges);
        } catch (Exception e) {
            restExceptionHandler(e, ChangesAction.UPDATE, null, changes, isPendingChanges);
        } finally {

            AviOnLogger.i(TAG, "pushChanges updated_at: " + push.getLastUpdate());
            if(!AviOnApplication.getInstance().isLoggingIn()) {
                AviOnLogger.i(TAG, "user set pushChanges updated_at: " + push.getLastUpdate());
                User.getInstance().setLastUpdate(push.getLastUpdate());
            }
            unlockIfNeeded();
            AviOnApplication.getInstance().getChangesService().startSync(false);
            AviOnLogger.i(TAG, "push changes finished");
        }

		return push;
	}

    /**
     * Handles differently each exception cause.
     *
     * @param e the e
     * @param action the action
     * @param item the item
     * @param changes the changes
     * @param isPendingChanges the is pending changes
     */
    public void restExceptionHandler(Exception e, ChangesAction action, Entity item, PushChanges changes, boolean isPendingChanges) {
        // Common failure path. An unauthenticated user is logged out and processing continues; a
        // 401 triggers a credential refresh, other HTTP errors log the server body and other
        // errors their message. Non-pending changes are then queued when possible: for an
        // authenticated user a timeout while dimming queues the change and broadcasts
        // MODEL_UPDATED, while a 400 is not queued and broadcasts NO_CHANGES_APPLIED. Pending
        // changes and calls without changes only broadcast NO_CHANGES_APPLIED.
        if(!User.isAuthenticated()) {
            AviOnLogger.e(TAG, "User unauthorized");
            logoutBroadcast();
        }
        if (e instanceof HttpStatusCodeException) {
            HttpStatusCodeException exception = (HttpStatusCodeException)e;
            switch (exception.getStatusCode()) {
                case UNAUTHORIZED:
                    updateCredentials();
                    break;
                default:
                    Log.e(TAG, "Server response: " + exception.getResponseBodyAsString());
                    break;
            }
        }
        else if(e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
        }

        if (changes != null && !isPendingChanges) { //Get attempt to apply changes failed, just save for later
            if(saveChanges(changes, e)) {
                AviOnLogger.d(TAG, "restExceptionHandler call");
                notifyModelUpdated(action, item);
            }
            else {
                notifyNoChangesApplied(action, item);
            }
        } else {
            notifyNoChangesApplied(action, item);
        }
    }


	/**
	 * This method must be called to request new credentials when old
	 * ones are expired. The new credentials are stored in the user
	 * stored in memory.
	 */
    public void updateCredentials() {
        // Refreshes credentials for an authenticated user. Sync is stopped and aborted, the stored
        // expiration is set to the earliest representable Date before the session call, and the
        // new credentials are saved with the user, after which the product catalogue is refreshed
        // and UpdateCredentialsEvent posted. A 401 from the refresh logs the user out; other
        // failures are only logged.
        if (User.isAuthenticated()) {
            User user = User.getInstance();
            try {
				AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
                AviOnLogger.d(TAG, "Updating credentials");
                user.getCredentials().setExpirationDate(new Date(Long.MIN_VALUE));
                CreateSessionResponse response = this.myRestClient.updateSession();
                updateCredentials(response.getCredentials(), user);
                User.setCurrentUser(user);
                UserManager.saveCurrentUser();
                productsManager.updateProductsFromServer();
                eventManager.post(new UpdateCredentialsEvent());
                AviOnLogger.d(TAG, "Updated credentials");
            } catch (HttpClientErrorException e) {
                if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                    AviOnLogger.e(TAG, "User unauthorized");
					logoutBroadcast();
                }
                else
                    Log.e(TAG, "Server response: " + e.getResponseBodyAsString());
            } catch (Exception e) {
                if (!StringUtils.isNullOrEmpty(e.getMessage()))
                    Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Send a notification for model updated action.
     *
     * @param action the action
     * @param avid the avid
     */
    public void notifyModelUpdated(ChangesAction action, long avid) {
        // Sends MODEL_UPDATED locally with the action, plus the entity id when avid is 0 or more,
        // and posts an ItemUpdatedEvent carrying the avid even when it is -1. Example: deleting
        // schedule 42 broadcasts DELETE with id 42.
        AviOnLogger.d(TAG, "notifyModelUpdated call");
        Intent intent = new Intent(MODEL_UPDATED);
        intent.putExtra(CHANGE_ACTION, action);
        if(avid >= 0)
            intent.putExtra(CHANGE_ACTION_ENTITY_ID, avid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        eventManager.post(new ItemUpdatedEvent(action, avid));
    }

    /**
     * Updates the data model with the changes given, then sends the
     * intent to notify about the performed action.
     *
     * @param changes the changes
     */
    protected void updateModel(LocationsChangeResponse changes) {
        // Pulled change sets apply new credentials first, then locations, then record the database
        // version and last update. Unlike the push variant, the last update is stored even while
        // the app is logging in.
        if (User.isAuthenticated()) {
            User user = User.getInstance();

            if (changes.getCredentials() != null){
                updateCredentials(changes.getCredentials(), user);
            }

            if (changes.hasChanges())
                updateLocations(changes.getChanges());

            user.setDatabaseVersion(PersistenceUtils.getDBVersion());
            AviOnLogger.i(TAG, "LocationsChangeResponse updated_at: " + changes.getLastUpdate());
            user.setLastUpdate(changes.getLastUpdate());

            User.setCurrentUser(user);
            UserManager.saveCurrentUser();
        }
    }
}
