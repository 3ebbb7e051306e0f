/*
 * Renders one operable item (a device, group or scene) as a checkable row in a list for applying a
 * schedule, and records the user's choice. bind reads the row's checked state from the adapter's
 * checkedArray, routes clicks and long clicks on the row to the checkbox, and gives the checkbox a
 * listener. That listener either posts a limit event or shows warnings, then flips the array entry
 * and posts a SelectedScheduleEvent. bind must run only after the annotated views are injected,
 * because they are lateinit.
 */
package com.alvafen.app.device.schedule

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ScheduleMaxLimitOldFirmEvent
import com.alvafen.bus.SelectedScheduleEvent
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.domain.schedule.Schedule
import com.alvafen.event.EventManager
import com.alvafen.util.OperableItemHelper
import com.alvafen.util.PictureMapper

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.item_list_add_device)
open class ApplyScheduleOperableItemItemView : RelativeLayout {
    @Bean lateinit var permissionsManager: PermissionsManager

    @ViewById(R.id.bg_layout) lateinit var bgLayout: View
    @ViewById(R.id.item_selected) lateinit var checkItem: CheckedTextView
    @ViewById(R.id.item_name) lateinit var itemName: TextView
    @ViewById(R.id.item_device_mac) lateinit var macAddress: TextView
    @ViewById(R.id.item_device_thumbnail) lateinit var imageView: ImageView

    internal var isChecked = false

    /**
     * Each row view creates its own EventManager, which it uses to post the limit and selection
     * events.
     */
    private val eventManager: EventManager

    init {
        this.eventManager = EventManager()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Stops at the first physical device that lacks schedules V2 and returns true; a scene with no
     * physical devices returns false.
     */
    private fun checkIfSceneHaveV1Device (item:Scene):Boolean {
        for(deviceInScene in item.physicalDevices()){
            if(!deviceInScene.usesSchedulesV2())
                return true
        }
        return false
    }

    /**
     * The new value is the opposite of what the checkbox shows now, so an unchecked box makes the
     * array entry true, and the event carries the same value. The checkbox is not toggled here;
     * its state only changes when bind reads the array again. The view must be a CheckedTextView
     * or the cast throws.
     */
    private fun checkArrayAndSendEvent(adapter: ApplyScheduleOperableItemAdapter, item: OperableItem,view: View?) {
        val checkedArray = adapter.checkedArray
        val position = adapter.getPosition(item)
        checkedArray[position] = !(view as CheckedTextView).isChecked
        adapter.notifyDataSetChanged()
        eventManager.post(SelectedScheduleEvent(item, !view.isChecked))
    }

    fun bind(operableItem: OperableItem, adapterApplySchedule: ApplyScheduleOperableItemAdapter, schedule: Schedule) {
        isChecked = adapterApplySchedule.checkedArray[adapterApplySchedule.getPosition(operableItem)]

        checkItem.isChecked = isChecked
        // The background is marked selected for every row, checked or not.
        bgLayout.isSelected = true
        macAddress.isSelected = isChecked
        itemName.text = operableItem.name
		macAddress.visibility = View.GONE

        PictureMapper.setImage(null, imageView, operableItem.picture, operableItem.pictureLastUpdate)

        // Clicks and long clicks on the whole row go through the checkbox listener. The long-click
        // lambda returns the result of performClick, which is true when a click listener ran, so
        // the long press counts as handled.
        setOnClickListener {
            checkItem.performClick()
        }

        setOnLongClickListener {
            checkItem.performClick()
        }

        checkItem.setOnClickListener {
            AviOnLogger.d(TAG, "checkItem.setOnClickListener")
            // old firmware devices accept at most 7 schedules
            if(Item.Tag.DEVICE == operableItem.getTypeTag() && !operableItem.schedules.contains(schedule) && !operableItem.usesSchedulesV2() && operableItem.schedules.size >= 7){
                // Only the limit event is posted here, and the selection stays unchanged. For
                // example, an old-firmware device with 7 schedules that do not include this one is
                // blocked. If it already has this schedule, the click can still uncheck it.
                eventManager.post(ScheduleMaxLimitOldFirmEvent(operableItem))
            } else {
                // The warnings below appear only when the item is being selected. They never block
                // the selection, because the array update at the end still runs, and one click can
                // show both a member alert and a dim alert.
                if(!(it as CheckedTextView).isChecked) {
                    if(Item.Tag.GROUP == operableItem.getTypeTag() && !operableItem.usesSchedulesV2()) { // verify devices inside group
                        val currentActivity: FragmentActivity = AviOnApplication.getInstance().currentActivity
                        OperableItemHelper.showAlert(currentActivity.supportFragmentManager, context.getString(R.string.contains_schedule_v1_members_message, operableItem.name, operableItem.name), R.string.update_required_title) { }
                    } else if (Item.Tag.SCENE == operableItem.getTypeTag() && checkIfSceneHaveV1Device(operableItem as Scene)){ // verify devices inside scene
                        val currentActivity: FragmentActivity = AviOnApplication.getInstance().currentActivity
                        OperableItemHelper.showAlert(currentActivity.supportFragmentManager, context.getString(R.string.contains_schedule_v1_members_message, operableItem.name, operableItem.name), R.string.update_required_title) { }
                    }
                }
                // A dim value above zero triggers a warning for any scene, and for devices without
                // schedules V2.
                if(!it.isChecked && schedule.dimValue > 0) {
                    if(Item.Tag.SCENE == operableItem.getTypeTag() ) {
                        val currentActivity: FragmentActivity = AviOnApplication.getInstance().currentActivity
                        OperableItemHelper.showAlert(currentActivity.supportFragmentManager, context.getString(R.string.schedule_dim_scene_msg), R.string.schedule_dim_scene_title) { }
                    } else if(Item.Tag.DEVICE == operableItem.getTypeTag() && !operableItem.usesSchedulesV2()) {
                        val currentActivity: FragmentActivity = AviOnApplication.getInstance().currentActivity
                        OperableItemHelper.showAlert(currentActivity.supportFragmentManager, context.getString(R.string.schedule_dim_firm_msg), R.string.update_required_title) { }
                    }
                }
                checkArrayAndSendEvent(adapterApplySchedule, operableItem, it)
            }
        }

        checkItem.setOnLongClickListener {
            checkItem.performClick()
        }

        // This uses the same test as the click guard, so exactly the rows that refuse selection
        // are drawn at half opacity.
        if(Item.Tag.DEVICE == operableItem.getTypeTag() && !operableItem.schedules.contains(schedule) && !operableItem.usesSchedulesV2() && operableItem.schedules.size >= 7){
            this.alpha = 0.5f
        } else {
            this.alpha = 1.0f
        }

        adapterApplySchedule.notifyDataSetChanged()
    }

    companion object {
        private val TAG = ApplyScheduleOperableItemItemView::class.java!!.getSimpleName()
    }

}
