/*
 * Runs the steps that follow the deletion of a removed group's schedules.
 * GroupScheduleDeletionCallBack holds the view model and the group's former devices and scenes.
 * When its response arrives, it hands off to GroupMembersUpdateCallBack. That callback looks the
 * devices up again, has the scene helper update the former members' scenes, and reports the group
 * as removed once that update ends.
 */
package com.alvafen.app.settings.viewmodel

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.Device
import com.alvafen.domain.Item
import com.alvafen.domain.Scene
import com.google.common.collect.Sets

/**
 * Called once the group schedules were removed; continues with the scenes of the former group members.
 */
internal class GroupScheduleDeletionCallBack(
        val viewModel: GroupSettingsViewModel,
        val devicesOnGroup: List<Device>,
        val scenesOnGroup: List<Scene>) :
    MessageResponseCallback<MessageResponse> {

    /**
     * The response code is ignored, so the scene update goes ahead whatever the schedule deletion
     * returned.
     */
    override fun onMessageEnd(messageResponse: MessageResponse?, responseCode: MessageResponseCode?) {
        // A new GroupMembersUpdateCallBack is built for each response and called at once with the
        // same arguments.
        GroupMembersUpdateCallBack<MessageResponse>(this).onMessageEnd(messageResponse, responseCode)
    }
}

/**
 * Updates the scenes of the former group members and reports the group as removed afterwards.
 */
internal class GroupMembersUpdateCallBack<T : MessageResponse>(private val parent: GroupScheduleDeletionCallBack) :
    MessageResponseCallback<MessageResponse> {

    /**
     * Each device is looked up again by locator in the current location, and the results are
     * gathered into a HashSet so that any duplicates collapse.
     */
    override fun onMessageEnd(messageResponse: MessageResponse?, responseCode: MessageResponseCode?) {
        // We will rebuild the Devices Object.
        val devices = parent.devicesOnGroup.map { device: Item ->
            parent.viewModel.session.currentLocation.findOperableItem(device.locator) as Device
        }.toCollection(Sets.newHashSet<Device>())

        // If scheduleAndScenesHelper is null, nothing is sent and removedGroup is never reached
        // from this path.
        parent.viewModel.scheduleAndScenesHelper?.updateGroupMembersScenes(
                parent.scenesOnGroup.iterator(),
                false,
                devices,
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(messageResponse: AcknowledgeMessageResponse?, responseCode: MessageResponseCode?) {
                        // This runs whatever the acknowledgement's content or code, so a failed
                        // scene update still reports the group as removed.
                        parent.viewModel.removedGroup()
                    }
                })
    }
}
