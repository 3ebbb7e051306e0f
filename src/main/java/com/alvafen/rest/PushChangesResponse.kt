/*
 * Describes the JSON body of a push-changes reply as Kotlin objects, matched to its keys by Gson's
 * SerializedName annotations: a timestamp plus a list of per-location actions. Each location holds
 * lists of action wrappers, and each wrapper pairs a PushChanges.ChangesAction with one DTO for a
 * rab, group, device, controller, schedule, scene, countdown or notification. Hardware DTOs get
 * their identity and locator fields from UnitDTO and HardwareDescriptorDTO, which ask each
 * subclass for its Item.Tag. DTOs with a state list share the IOperableItem interface. Apart from
 * one setter, the classes only hold data and derive small values from it, such as fetch IDs and
 * enum types.
 */
package com.alvafen.rest

import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.Transition
import com.alvafen.domain.schedule.SunsetSunriseType
import com.google.common.collect.Lists
import com.google.gson.annotations.SerializedName
import java.util.HashMap

class PushChangesResponse {
    @SerializedName("updated_at")
    val lastUpdate: Long = 0
    /**
     * A null list and an empty list both mean no changes to hasChanges below.
     */
    var changes: List<LocationAction>? = null

    /**
     * One entry of changes. It counts as a change only when both its action and its location are
     * present, so hasChanges returns false for a half-filled entry.
     */
    inner class LocationAction {
        var action: PushChanges.ChangesAction? = null
        var location: LocationDTO? = null

        fun hasChanges(): Boolean {
            return location != null && action != null
        }
    }

    /**
     * Checks only the list, not its entries. A list holding one LocationAction with a null
     * location still returns true, so callers also need each entry's own hasChanges.
     */
    fun hasChanges(): Boolean {
        return (changes != null && !changes!!.isEmpty())
    }

    /**
     * Any positive timestamp counts as an update, so both 0 and a negative value read as not
     * updated.
     */
    val isUpdated: Boolean get() = lastUpdate > 0

    inner class LocationDTO {
        val name: String? = null
        val latitude: Double? = null
        val longitude: Double? = null

        val dst: Int = 0

        @SerializedName("merged_up")
        val mergedUp: Long = 0

        @SerializedName("ttl_value")
        val ttlValue: Int? = null

        @SerializedName("timezone")
        val timeZone: Int = 0

        val rabs: List<RabAction>? = null
        val groups: List<GroupAction>? = null
        val devices: List<DeviceAction>? = null
        val controllers: List<ControllerAction>? = null
        val schedules: List<ScheduleAction>? = null
        val scenes: List<SceneAction>? = null
        val countdowns: List<CountdownAction>? = null

        @SerializedName("notifications")
        val localNotifications: List<LocalNotificationAction>? = null
        val passphrase: String? = null

        @SerializedName("avid")
        val id: Int = 0
        /**
         * Uses the temporary ID when it is positive. For example, temporalId 7 and id 3 give 7,
         * while temporalId 0 or a negative value falls back to id and gives 3.
         */
        val fetchID: Int get() = if (temporalId > 0) temporalId else id

        @SerializedName("temp_avid")
        val temporalId: Int = 0

        @SerializedName("regenerated_at")
        val regeneratedAt: Long = 0
        @SerializedName("schedules_v2_migrated_with")
        val scheduleMigrated: String? = null
    }

    inner class DeviceAction {
        val action: PushChanges.ChangesAction? = null
        val device: DeviceDTO? = null
    }

    inner class RabAction {
        val action: PushChanges.ChangesAction? = null
        val rab: RabDTO? = null
    }

    inner class GroupAction {
        val action: PushChanges.ChangesAction? = null
        val group: GroupDTO? = null
    }

    inner class ControllerAction {
        val action: PushChanges.ChangesAction? = null
        val controller: ControllerDTO? = null
    }

    /**
     * The target is kept as a private type string and a private ID, and only operableItemId
     * exposes that ID.
     */
    inner class ControllerDTO : HardwareDescriptorDTO() {
        @SerializedName("target_type")
        private val type: String? = null
        @SerializedName("target_avid")
        private val targetAviId: Long? = null
        @SerializedName("targets")
        val controllerTargetsDTO: List<ControllerTargetDTO>? = null
        @SerializedName("configuration")
        val configDTO: ControllerConfigurationDTO? = null

        /**
         * Never null despite its nullable type, because a missing target_avid becomes 0. As a
         * result, 0 stands both for no target and for a target with ID 0.
         */
        val operableItemId: Long?
            get() {
                val aviId = targetAviId
                return aviId ?: 0
            }

        override val tag: Item.Tag
            get() = Item.Tag.CONTROLLER
    }

    /**
     * The setters are protected, so code outside this class can read the values but cannot assign
     * them.
     */
    inner class ControllerConfigurationDTO {
        @SerializedName("motion_level")
        var initialDimming: Int = 0
            protected set
        @SerializedName("event_1_duration")
        var duration1: Int = 0
            protected set
        @SerializedName("event_2_duration")
        var duration2: Int = 0
            protected set
        @SerializedName("dim_level")
        var finalDimming: Int = 0
            protected set
        @SerializedName("color_index")
        var colorIndex: Int = 0
            protected set
        @SerializedName("color")
        var backlightColor: Long = 0
            protected set
        @SerializedName("time_delay_1")
        var initialDelay: Int = 0
            protected set
        @SerializedName("motion_sensitivity")
        var motion: Int = 0
            protected set
        @SerializedName("lux_sensitivity")
        var photocell: Int = 0
            protected set
        @SerializedName("time_delay_2")
        var finalDelay: Int = 0
            protected set
        @SerializedName("active")
        var isBacklightOn: Boolean = false
            protected set
        @SerializedName("sensitivity")
        var sensitivity: Int = 0
            protected set
        @SerializedName("lower_level")
        var lowerLimit: Int = 0
            protected set

        @SerializedName("intensity")
        var intensity: Int = 0
            protected set

        @SerializedName("event_1_cct")
        var cct1: Int = 0
            protected set

        @SerializedName("event_2_cct")
        var cct2: Int = 0
            protected set

        @SerializedName("event_1_dim")
        var dim1: Int = 0
            protected set

        @SerializedName("event_2_dim")
        var dim2: Int = 0
            protected set

        @SerializedName("upper_level")
        var upperLimit: Int = 0
            protected set

        @SerializedName("event_2_active")
        var isEvent2Active: Boolean = false
            protected set

        @SerializedName("tone")
        var isToneOn: Boolean = false
            protected set

        @SerializedName("preset_mode_enabled")
        var isPresetMode: Boolean = false
            protected set

        @SerializedName("daylight_mode")
        var isDaylightModeActive: Boolean = false
            protected set

        /**
         * Returns the flag read from the active key, which is the same value as isBacklightOn.
         */
        fun getIsActive(): Boolean {
            return isBacklightOn
        }
    }

    /**
     * One controller target, described by its position index, its type and its avid.
     */
    inner class ControllerTargetDTO {

        val index: Int = 0
        val type: String? = null
        @SerializedName("avid")
        val aviId: Int = 0
    }

    /**
     * configurations keeps the raw key-value map with its values typed as Any, so callers must
     * cast each value themselves.
     */
    inner class DeviceDTO : HardwareDescriptorDTO(), IOperableItem {
        override var state: List<StateDto>? = null
        @SerializedName("configurations")
        val configurations: Map<String, Any>? = null

        override val tag: Item.Tag
            get() = Item.Tag.DEVICE
    }

    inner class RabDTO : HardwareDescriptorDTO() {
        val ssid: String? = null
        @SerializedName("authentication_method")
        val authenticationMethod: Int = 0

        override val tag: Item.Tag
            get() = Item.Tag.RAB
    }

    /**
     * devicesId lists member device IDs from the devices key and is declared as an empty list
     * instead of null.
     */
    inner class GroupDTO : UnitDTO(), IOperableItem {
        @SerializedName("devices")
        val devicesId: List<Long> = Lists.newArrayList()
        override var state: List<StateDto>? = null

        override val tag: Item.Tag
            get() = Item.Tag.GROUP
    }

    inner class ScheduleAction {
        val action: PushChanges.ChangesAction? = null
        val schedule: ScheduleDTO? = null

        /**
         * Follows the same rule as LocationAction: both the action and the schedule must be
         * present.
         */
        fun hasChanges(): Boolean {
            return action != null && schedule != null
        }
    }

    inner class ScheduleDTO {
        @SerializedName("days")
        val days: List<String>? = null

        @SerializedName("dim")
        val dim: Long? = null

        @SerializedName("schedule_id")
        val id: Int = 0

        /**
         * Starts as on_off, while the other nullable fields here start as null.
         */
        @SerializedName("mode")
        val mode: String? = "on_off"

        @SerializedName("range")
        val range: ScheduleRangeDTO? = null

        @SerializedName("name")
        val name: String? = null
    }

    inner class ScheduleRangeDTO {
        val start: String? = null
        val end: String? = null

        @SerializedName("sunset")
        private val sunsetValue: String? = null

        @SerializedName("sunrise")
        private val sunriseValue: String? = null

        /**
         * Matching ignores case, so END, End and end all give END. A null string, an empty string
         * or any other word gives NONE.
         */
        private fun sunsetSunriseTypeFromString(string: String?): SunsetSunriseType {
            string?.let {
                when {
                    "end".equals(string, ignoreCase = true) -> return SunsetSunriseType.END
                    "start".equals(string, ignoreCase = true) -> return SunsetSunriseType.START
                    else -> {}
                }
            }
            return SunsetSunriseType.NONE
        }

        /**
         * The value is worked out from the raw string on each read and is not stored, so it always
         * matches the string that was parsed.
         */
        val sunrise: SunsetSunriseType
            get() = sunsetSunriseTypeFromString(sunriseValue)

        val sunset: SunsetSunriseType
            get() = sunsetSunriseTypeFromString(sunsetValue)
    }

    inner class SceneAction {
        val action: PushChanges.ChangesAction? = null
        val scene: SceneDTO? = null
    }

    inner class SceneDTO : UnitDTO(), IOperableItem {
        @SerializedName("transition")
        val transitionDTO: TransitionDTO? = null
        val members: List<MemberDTO>? = null
        override var state: List<StateDto>? = null

        override val tag: Item.Tag
            get() = Item.Tag.SCENE
    }

    inner class TransitionDTO {
        val duration: Int = 0

        @SerializedName("active")
        val transitionEnabled: Boolean = false

        @SerializedName("start_mode")
        val startMode: String? = null
        @SerializedName("target_scene_avid")
        val sceneId: Int = 0

        /**
         * Compares startMode with each type's description in turn. A null mode or an unknown mode
         * falls through to FROM_STATUS, and so does a mode equal to FROM_STATUS's own description.
         */
        fun getTransitionType(): Transition.TransitionType =
                when (startMode) {
                    Transition.TransitionType.FROM_OFF.description -> Transition.TransitionType.FROM_OFF
                    Transition.TransitionType.FROM_SCENE.description -> Transition.TransitionType.FROM_SCENE
                    else -> Transition.TransitionType.FROM_STATUS
                }
    }

    /**
     * One scene member, identified by avid and type, together with the action to take on it and
     * its own state list.
     */
    inner class MemberDTO : IOperableItem {
        @SerializedName("avid")
        val aviId: Int = 0
        val type: String? = null
        val action: String? = null
        override var state: List<StateDto>? = null
    }

    inner class CountdownAction {
        val action: PushChanges.ChangesAction? = null
        val countdown: CountdownDTO? = null
    }

    /**
     * Points at its target through a type string and target_avid, like ControllerDTO does. Here,
     * though, the ID stays nullable and public.
     */
    inner class CountdownDTO {
        var id: Int = 0
        @SerializedName("target_type")
        var type: String? = null
        @SerializedName("target_avid")
        var targetAviId: Long? = null
        var action: String? = null
        var stimer: Long = 0
        var remaining: Int = 0
    }

    inner class LocalNotificationAction {
        val action: PushChanges.ChangesAction? = null
        @SerializedName("notification")
        val localNotification: LocalNotificationDTO? = null
    }

    inner class LocalNotificationDTO {
        @SerializedName("avid")
        var aviId: Long = 0
        var code: Int = 0
        var level: String? = null
        var status: String? = null
        var action: HashMap<String, String>? = null
        /**
         * A single target and a target list are both kept, and neither one is derived from the
         * other here.
         */
        var target: LocalNotificationTargetDTO? = null
        var targets: List<LocalNotificationTargetDTO>? = null

        /**
         * Takes any map (ChangesExecutor builds a plain Map); it is kept as a HashMap.
         */
        fun setAction(action: Map<String, String>?) {
            // Copies the map into a new HashMap, so later changes to the caller's map do not reach
            // this DTO. Passing null clears the action.
            this.action = action?.let { HashMap(it) }
        }
    }

    inner class LocalNotificationTargetDTO {
        var avid: Long = 0
        var type: String? = null
    }

    /**
     * Base class for DTOs that have an avid, a name and a location. Each subclass supplies tag,
     * which unitLocator pairs with id.
     */
    abstract inner class UnitDTO {
        @SerializedName("avid")
        val id: Long = 0
        val name: String? = null
        @SerializedName("location_avid")
        var locationId = 0
            /**
             * Only code in the same module can set this value; code elsewhere can read it but not
             * change it.
             */
            internal set
        val schedules: List<Long> = Lists.newArrayList()
        val thumbnail: String? = null
        val favorite: Int? = null

        protected abstract val tag: Item.Tag
        /**
         * A new locator is built on each read from the current tag and id. For example, a
         * DeviceDTO with id 42 yields ItemLocator(Item.Tag.DEVICE, 42).
         */
        val unitLocator: ItemLocator
            get() = ItemLocator(this.tag, id)
    }

    /**
     * Adds hardware identity fields shared by devices, controllers and rabs, and still leaves tag
     * for each subclass to supply.
     */
    abstract inner class HardwareDescriptorDTO : UnitDTO(), HardwareDescriptorableDTO {
        @SerializedName("mesh_status")
        override var meshStatus: String? = null
        @SerializedName("remote_status")
        override var remoteStatus: String? = null
        @SerializedName("mac_address")
        override var macAddress: String? = null
        @SerializedName("product_code")
        override var productCode: Int = 0
        @SerializedName("vendor_code")
        override var vendorCode: Int = 0
        @SerializedName("versions")
        override var firmVersions: Array<String>? = null
    }

    /**
     * One feature name together with its payload, given as a list of integers.
     */
    inner class StateDto {
        val payload: List<Int>? = null
        val feature: String? = null
    }

    /**
     * Lets code read and write hardware fields without knowing whether the DTO is a device, a
     * controller or a rab.
     */
    interface HardwareDescriptorableDTO {
        var meshStatus: String?
        var remoteStatus: String?
        var macAddress: String?
        var productCode: Int
        var vendorCode: Int
        var firmVersions: Array<String>?
    }

    /**
     * Marks the DTOs that carry a state list, such as devices, groups, scenes and scene members.
     * It is as visible as the DTOs that implement it.
     */
    interface IOperableItem {
        var state: List<StateDto>?
    }
}
