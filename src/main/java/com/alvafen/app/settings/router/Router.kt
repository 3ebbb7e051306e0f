/*
 * Sends a settings screen feature and its OperableItem to the next screen or action. The flow
 * covers group membership, scenes, schedules, countdowns and scene transitions. Most branches
 * choose between a members chooser and a direct screen based on the item's type tag and whether it
 * is sceneable. Feature types with no matching branch do nothing.
 */
package com.alvafen.app.settings.router

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.countdown.CountdownActivity_
import com.alvafen.app.device.details.TransitionsDetailActivity_
import com.alvafen.app.device.schedule.ScheduleListActivity_
import com.alvafen.app.group.MembersActivity
import com.alvafen.app.session.MembersRunner
import com.alvafen.app.session.MembersRunner_
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import com.alvafen.util.OperableItemHelper
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class Router {

    /**
     * Branches that start activities use this context. The SCENES branch also casts it to
     * AppCompatActivity to get a fragment manager.
     */
    @RootContext
    lateinit var context: Context

    @Bean
    lateinit var membersRunner: MembersRunner

    fun startOperableItemFunctionFor(type: SettingsViewModel.ScreenFeatures, item: OperableItem) {
        // For group features, a group item is opened directly, and any other item opens a members
        // chooser of GROUP type.
        if (type === SettingsViewModel.ScreenFeatures.GROUPS || type === SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS) {
            if (item.typeTag == Item.Tag.GROUP) {
                membersRunner!!.startGroup(item, 890)
            } else {
                membersRunner!!.startMembersChooser(item, MembersActivity.MembersType.GROUP)
            }
        } else if (type === SettingsViewModel.ScreenFeatures.SCENES) {
            // A scene opens directly. A device that is not sceneable goes to
            // OperableItemHelper.startScenes. A sceneable device or any other tag opens a SCENE
            // members chooser with an empty callback.
            if (Item.Tag.SCENE == item.typeTag) {
                // Gets a runner from the generated getInstance_ factory instead of the injected
                // membersRunner field.
                MembersRunner_.getInstance_(context).startScene(item)
            } else if (Item.Tag.DEVICE == item.typeTag) {
                if (!item.isSceneable) {
                    OperableItemHelper.startScenes(
                        context,
                        (context as AppCompatActivity).supportFragmentManager,
                        item
                    )
                } else {
                    MembersRunner_.getInstance_(context).startMembersChooser(
                        item,
                        {},
                        MembersActivity.MembersType.SCENE
                    )
                }
            } else {
                MembersRunner_.getInstance_(context).startMembersChooser(
                    item,
                    {},
                    MembersActivity.MembersType.SCENE
                )
            }
        } else if (type === SettingsViewModel.ScreenFeatures.SCHEDULES) {
            // Opens the schedule list without passing the item.
            ScheduleListActivity_.intent(context).start()
        } else if (type === SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT) {
            // Only verifies that membersRunner has been injected
            membersRunner
        } else if (type === SettingsViewModel.ScreenFeatures.COUNTDOWN) {
            // Passes the item's locator so the countdown screen can find the item again.
            CountdownActivity_.intent(context).itemLocator(item.locator).start()
        } else if (type === SettingsViewModel.ScreenFeatures.SCENE_MEMBER) {
            // Follows the same decisions as SCENES. The only difference is that the fragment
            // manager comes from the application's current activity rather than from a cast of
            // context.
            if (Item.Tag.SCENE === item.typeTag) {
                MembersRunner_.getInstance_(context).startScene(item)
            } else if (Item.Tag.DEVICE === item.typeTag) {
                if (!item.isSceneable) {
                    val activity: FragmentActivity = AviOnApplication.getInstance().currentActivity
                    OperableItemHelper.startScenes(context, activity.supportFragmentManager, item)
                } else {
                    MembersRunner_.getInstance_(context).startMembersChooser(
                        item,
                        {},
                        MembersActivity.MembersType.SCENE
                    )
                }
            } else {
                MembersRunner_.getInstance_(context).startMembersChooser(
                    item,
                    {},
                    MembersActivity.MembersType.SCENE
                )
            }
        } else if (type === SettingsViewModel.ScreenFeatures.SCENE_TRANSITION) {
            // Opens the transition details screen for this item's locator.
            TransitionsDetailActivity_.intent(context).locator(item.locator).start()
        }
    }
}
