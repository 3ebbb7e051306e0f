/*
 * Handles a tap on a behavior row by opening the behavior settings screen for that behavior's
 * controller.
 */
package com.alvafen.app.device.details

import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import com.alvafen.app.AviOnApplication
import com.alvafen.domain.Behavior
import com.alvafen.domain.IdLocator
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator

open class BehaviorListHandlers {

    fun onClickItem(behavior: Behavior) {
        BehaviorsSettingsActivity_.intent(AviOnApplication.getInstance()).apply {
            // The activity is started from the application context rather than from an activity,
            // which on Android needs the new-task flag.
            flags(FLAG_ACTIVITY_NEW_TASK)
            controllerLocator(ItemLocator(Item.Tag.CONTROLLER, behavior.controllerId))
            behaviorId(IdLocator(behavior.aviId))
        }.start()
    }
}
