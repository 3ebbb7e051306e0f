package com.alvafen.app.settings.viewmodel

import android.os.Handler
import android.os.Looper
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.domain.Scene
import com.alvafen.domain.SceneMember
import com.google.common.collect.Lists
import org.androidannotations.annotations.EBean

/**
 * View model of the settings screen of a scene. Removing the scene erases it from its members'
 * devices, drops it from its schedules and the location, and pushes the deletion to the server;
 * [sceneAction] then tells the screen it is gone.
 */
@EBean
open class SceneSettingsViewModel : SettingsViewModel() {

    val sceneAction = ActionLiveData<SceneAction>()

    fun removeScene() {
        val scene = item as Scene
        val members: List<SceneMember> = Lists.newArrayList(scene.members)
        scheduleAndScenesHelper.deleteSceneMembers(scene, members, true,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                    AviOnLogger.i(TAG, "removeScene " + scene.aviId + " from devices: " + code)
                    Handler(Looper.getMainLooper()).post { sceneRemovedFromDevices(scene) }
                }
            })
    }

    private fun sceneRemovedFromDevices(scene: Scene) {
        Lists.newArrayList(scene.schedules).forEach { schedule ->
            session.currentLocation.getSchedule(schedule.aviId)?.removeOperableItem(scene)
        }
        remove()
        changesService.itemDeleted(scene)
        sceneAction.sendAction(SceneAction())
    }

    override fun supportsLumenPresets() = false

    override fun supportsCandlelight() = false

    companion object {
        private val TAG = SceneSettingsViewModel::class.java.simpleName
    }
}
