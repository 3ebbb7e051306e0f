/*
 * Backs the settings screen of a group of devices. removeGroup takes the group out of its devices,
 * scenes and schedules, the controller and local notifications, then reports completion through
 * groupAction, either right away or after the asynchronous schedule and scene clean-up.
 * getSupportedFeatures walks every device and fills two shared lists, featureList and
 * notSupportedFeatureList. The main-section and uncommon-feature getters then read those lists, so
 * getSupportedFeatures must run before them. Lumen presets are offered only when every device has
 * the same product and shares presets with the first device.
 */
package com.alvafen.app.settings.viewmodel

import com.alvafen.app.AviOnApplication
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.UnClaimProcess
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Product
import com.alvafen.domain.Scene
import com.alvafen.domain.TargetItem
import com.alvafen.domain.schedule.Schedule
import com.google.common.collect.Lists
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.UiThread

@EBean
open class GroupSettingsViewModel : SettingsViewModel() {
    /**
     * Observers receive GroupAction(true) here once a removal has finished.
     */
    val groupAction = ActionLiveData<GroupAction>()

    /**
     * A channel whose observable item or dimming is null counts as 0. With force set, the values
     * go through onRGBWChange; otherwise they go through sendMultipleRGB.
     */
    override fun onAnyRGBWValuesChange(throttle: Boolean, force: Boolean) {
        val newR = rObservableItem.value?.dimming ?: 0
        val newG = gObservableItem.value?.dimming ?: 0
        val newB = bObservableItem.value?.dimming ?: 0
        val newW = wObservableItem.value?.dimming ?: 0

        if (force) {
            onRGBWChange(newR, newG, newB, newW, throttle)
        } else {
            sendMultipleRGB(newR, newG, newB, newW, throttle)
        }
    }

    /**
     * Removes this group.
     *
     * The group is removed from its devices, from the scenes it is a member of,
     * from its schedules and from the controller, and its local notifications are deleted.
     * Optionally the group schedules are deleted and the scenes of the former members updated.
     */
    fun removeGroup(deleteGroupSchedulesFromGroupAndScenes: Boolean) {
        // The devices, scenes and schedules are copied into new lists up front, so later steps
        // iterate fixed lists even if the removal calls change the group's own collections.
        val group = item as Group
        val groupDevices = Lists.newArrayList(group.devices)
        val groupScenes = Lists.newArrayList(group.scenes)
        val groupSchedules = Lists.newArrayList(group.schedules)

        // Remove this group from each of its devices
        groupDevices.forEach { device ->
            // Remove this group from the device
            (session.currentLocation.findOperableItem(device.locator) as Device).removeFromGroup(group)
        }

        // Remove this group from the scenes it is a member of
        groupScenes.forEach { scene ->
            session.currentLocation.findOperableItem(scene.locator)?.let { item ->
                val groupMember = item as Scene

                // Members are iterated over a copy because removeMember runs inside the loop, and
                // a member is matched by comparing its item's aviId with the group's.
                Lists.newArrayList(groupMember.members).forEach { member ->
                    if (member.operableItem.aviId == group.aviId) {
                        // Removing the group from the scene
                        (session.currentLocation.findOperableItem(scene.locator) as Scene).removeMember(member)
                    }
                }
            }
        }

        // Remove this group from all of its schedules
        groupSchedules.forEach { schedule ->
            val parentSchedule: Schedule = session.currentLocation.getSchedule(schedule.aviId)!!
            // Each schedule must exist in the current location, because the !! above throws if
            // getSchedule returns null.
            parentSchedule.removeOperableItem(group)
        }

        UnClaimProcess.removeItemFromController(group, session)

        // delete all local notification associated with this group
        aviOnNotificationsCenter?.deleteAllLocalNotificationsForItem(TargetItem((item as Group).aviId,
                AviOnLocalNotificationTargetItemType.GROUP))

        // The group devices, scenes and schedules were copied before this point, so the optional
        // clean-up below still has them after the group is removed.
        remove()

        // With deletion requested, removedGroup is reached only through the callback chain, after
        // the schedules are deleted and the member scenes are updated; otherwise it fires at once.
        if (deleteGroupSchedulesFromGroupAndScenes) {
            val callback = GroupScheduleDeletionCallBack(this, groupDevices, groupScenes)

            // This will also handle the update/remove for scene changes.
            scheduleAndScenesHelper?.removeGroupSchedules(groupSchedules, groupDevices.iterator(), true, callback)
        } else {
            removedGroup()
        }
    }

    /**
     * Reports the deleted group to the changes service.
     */
    fun removeGroupFromServer() {
        // Passes the current item to changesService.itemDeleted.
        AviOnApplication.getInstance().changesService.itemDeleted(item)
    }

    @UiThread
    open fun removedGroup() {
        groupAction.sendAction(GroupAction(true))
    }

    override fun supportsLumenPresets() = false

    override fun supportsCandlelight() = false

    /**
     * Returns the features that at least one device supports and at least one device does not. For
     * example, in a group of one dimmable and one non-dimmable device, DIM lands in both lists and
     * so appears here. It reads the lists left by the last getSupportedFeatures call.
     */
    override fun getUncommonFeaturesForMainSection(): ArrayList<ScreenFeatures> =
            Lists.newArrayList(notSupportedFeatureList.intersect(featureList).toList())

    /**
     * getSupportedFeatures is called first to rebuild both lists. A feature is kept only if no
     * device marked it unsupported.
     */
    override fun getSupportedFeaturesForMainSection(): ArrayList<ScreenFeatures> {
        val result = arrayListOf<ScreenFeatures>()
        getSupportedFeatures().forEach {
            if (!notSupportedFeatureList.contains(it)) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * Both shared lists are rebuilt from scratch on every call, and an empty group yields an empty
     * list. Each device can add a feature to either list, and duplicates are avoided with contains
     * checks.
     */
    override fun getSupportedFeatures(): ArrayList<ScreenFeatures> {
        featureList.clear()
        notSupportedFeatureList.clear()
        featureList = Lists.newArrayList()
        notSupportedFeatureList = Lists.newArrayList()

        val devices = (item as Group).devices

        for (device in devices) {
            if (device.supportDim()) {
                if (!featureList.contains(ScreenFeatures.DIM)) {
                    featureList.add(ScreenFeatures.DIM)
                }
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.DIM)) {
                    notSupportedFeatureList.add(ScreenFeatures.DIM)
                }
            }

            // A fresh HardwareDescriptorUtils is set up for each device to read its product's
            // features. The cast requires every group device to be HardwareDescriptorable.
            val utils = HardwareDescriptorUtils()
            utils.init(device as HardwareDescriptorable)

            // An RGBW device removes RGB from the supported list. The RGB check below puts RGB
            // back if this device, or a later one, reports RGB support.
            if (device.supportRGBW()) {
                if (!featureList.contains(ScreenFeatures.RGBW)) {
                    featureList.add(ScreenFeatures.RGBW)
                }
                if (featureList.contains(ScreenFeatures.RGB)) {
                    featureList.remove(ScreenFeatures.RGB)
                }
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.RGBW)) {
                    notSupportedFeatureList.add(ScreenFeatures.RGBW)
                }
            }

            if (device.supportRGB()) {
                if (!featureList.contains(ScreenFeatures.RGB)) {
                    featureList.add(ScreenFeatures.RGB)
                }
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.RGB)) {
                    notSupportedFeatureList.add(ScreenFeatures.RGB)
                }
            }

            // A product with HUE, SATURATION and HUE_CCT gets hue, saturation and HSLCCT. CCT is
            // marked unsupported for it.
            if (utils.product.hasFeature(Product.Feature.HUE) &&
                    utils.product.hasFeature(Product.Feature.SATURATION) &&
                    utils.product.hasFeature(Product.Feature.HUE_CCT)) {
                // Add Hue, Saturation, XYZ values
                if (!featureList.contains(ScreenFeatures.HUE)) {
                    featureList.add(ScreenFeatures.HUE)
                }

                if (!featureList.contains(ScreenFeatures.SATURATION)) {
                    featureList.add(ScreenFeatures.SATURATION)
                }

                if (!featureList.contains(ScreenFeatures.HSLCCT)) {
                    featureList.add(ScreenFeatures.HSLCCT)
                }
                if (!notSupportedFeatureList.contains(ScreenFeatures.CCT)) {
                    notSupportedFeatureList.add(ScreenFeatures.CCT)
                }
            } else {
                // Add Hue values
                if (utils.product.hasFeature(Product.Feature.HUE)) {
                    if (!featureList.contains(ScreenFeatures.HUE)) {
                        featureList.add(ScreenFeatures.HUE)
                    }
                } else {
                    if (!notSupportedFeatureList.contains(ScreenFeatures.HUE)) {
                        notSupportedFeatureList.add(ScreenFeatures.HUE)
                    }
                }

                // Add Saturation values
                if (device.supportSaturation()) {
                    if (!featureList.contains(ScreenFeatures.SATURATION)) {
                        featureList.add(ScreenFeatures.SATURATION)
                    }
                } else {
                    if (!notSupportedFeatureList.contains(ScreenFeatures.SATURATION)) {
                        notSupportedFeatureList.add(ScreenFeatures.SATURATION)
                    }
                }

                // Add CCT values
                if ((!device.supportCCT() && !device.supportWhite()) ||
                        utils.product.hasFeature(Product.Feature.HUE_CCT)) {
                    if (!notSupportedFeatureList.contains(ScreenFeatures.CCT)) {
                        notSupportedFeatureList.add(ScreenFeatures.CCT)
                    }
                } else {
                    if (!featureList.contains(ScreenFeatures.CCT)) {
                        featureList.add(ScreenFeatures.CCT)
                        // HSLCCT is marked unsupported only on the call that first adds CCT,
                        // because this check is nested inside the one for CCT.
                        if (!notSupportedFeatureList.contains(ScreenFeatures.HSLCCT)) {
                            notSupportedFeatureList.add(ScreenFeatures.HSLCCT)
                        }
                    }
                }
            }

            if (device.supportPower()) {
                if (!featureList.contains(ScreenFeatures.POWER)) {
                    featureList.add(ScreenFeatures.POWER)
                }
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.POWER)) {
                    notSupportedFeatureList.add(ScreenFeatures.POWER)
                }
            }

            // supportsLumenPresets returns false in this class, so LUMEN always lands in the
            // unsupported list unless a subclass overrides it. TRIM below behaves the same through
            // hasAndSupportsTrimming.
            if (supportsLumenPresets()) {
                if (!featureList.contains(ScreenFeatures.LUMEN)) {
                    featureList.add(ScreenFeatures.LUMEN)
                }
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.LUMEN)) {
                    notSupportedFeatureList.add(ScreenFeatures.LUMEN)
                }
            }

            if (hasAndSupportsTrimming()) {
                if (!featureList.contains(ScreenFeatures.TRIM)) {
                    featureList.add(ScreenFeatures.TRIM)
                }
            } else {
                if (!notSupportedFeatureList.contains(ScreenFeatures.TRIM)) {
                    notSupportedFeatureList.add(ScreenFeatures.TRIM)
                }
            }
        }

        return featureList
    }

    override fun getWhiteMax(): Int {
        return item.groupMaxWhite
    }

    override fun getWhiteMin(): Int {
        return item.groupMinWhite
    }

    /**
     * Returns the first device, which throws on an empty group. hasLumenPresets checks for
     * emptiness before presets are used.
     */
    override fun getItemForLumenPresets(): OperableItem = (item as Group).devices[0]

    override fun hasAndSupportsTrimming() = false

    /**
     * The presets are folded over all devices, starting from the first device's set, so the result
     * keeps only presets that every device has. For example, {A,B,C} and {B,C} give {B,C}.
     */
    override fun getLumenPresets(): List<LumenPreset> {
        val devices: MutableList<Device> = (item as Group).devices
        val device = devices[0]
        // keep only the lumen presets that every device of the group has
        return ArrayList(devices.fold(getLumenPresetsForProduct(device).toSet(), { intersect, nextDevice ->
            getLumenPresetsForProduct(nextDevice).intersect(intersect)
        }))
    }

    /**
     * Compares productCode and vendorCode of every device with the first device and returns false
     * at the first mismatch. An empty group would throw at devices[0].
     */
    private fun sameProductInGroup(): Boolean {
        val groupSame: HardwareDescriptor = ((item as Group).devices[0] as HardwareDescriptorable).hardwareDescriptor
        val productSame = groupSame.product

        (item as Group).devices.forEach {
            val product: Product = (it as HardwareDescriptorable).hardwareDescriptor.product
            if (product.productCode == productSame.productCode &&
                    product.vendorCode == productSame.vendorCode) {
                // these two are the same. continue
            } else {
                return false
            }
        }
        return true
    }

    /**
     * The order of checks matters: emptiness is checked first because sameProductInGroup and
     * devices[0] both need at least one device.
     */
    override fun hasLumenPresets(): Boolean {
        if ((item as Group).devices.isEmpty()) {
            return false
        }

        if (!sameProductInGroup()) {
            // we only want specific lumen presets.
            return false
        }

        val devices: MutableList<Device> = (item as Group).devices
        val device = devices[0]
        // if any of the devices has no preset in common with the first one, there is no common set of lumen presets.
        val setOfPresets = getLumenPresetsForProduct(device).toSet()
        if (setOfPresets.isEmpty()) {
            return false
        }
        // Returns true only if no device has an empty intersection with the first device's
        // presets. For example, {A,B} and {B} pass, while {A} and {C} fail.
        return devices.none { nextDevice ->
            getLumenPresetsForProduct(nextDevice).intersect(setOfPresets).isEmpty()
        }
    }

    fun cancelActiveCountdown() {
        // The flag is cleared before countdownService stops the timer for the same item.
        item.activeCountdown = false

        // Turn off the timer
        AviOnApplication.getInstance().countdownService
                .stopTimer(item)
    }

    companion object {
        private val TAG = GroupSettingsViewModel::class.java.simpleName
    }
}
