/*
 * Shows one local notification as a list row: it stores the notification, makes a row tap post an
 * AviOnLocalNotificationActionEvent, and fills the header, label and action texts according to the
 * notification code. The label starts as the name of the matching item in the session's current
 * location, and some codes then replace it or fall back to other text. getItem returns whatever
 * showItem stored last, so showItem must run first. The context and session come from
 * application-wide singletons when the holder is built, not from the view.
 */
package com.alvafen.app.device.list

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alvafen.R
import com.alvafen.app.AviOnApplication_
import com.alvafen.app.AviOnSession
import com.alvafen.app.AviOnSession_
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.bus.AviOnLocalNotificationActionEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.event.EventManager

class NotificationListItemViewHolder(view: View, private val adapter: NotificationListAdapter) : ViewHolder<AviOnLocalNotification>(view, adapter) {

    companion object {
        private val TAG = NotificationListItemViewHolder::class.java.simpleName
    }

    /**
     * Set only by showItem, and read back by getItem, whose !! throws if no item has been bound
     * yet.
     */
    private var mAviOnLocalNotification: AviOnLocalNotification? = null

    /**
     * Each holder gets its own EventManager, and row taps post their events through it.
     */
    private val eventManager = EventManager()
    private var context: Context = AviOnApplication_.getInstance()
    private var session: AviOnSession = AviOnSession_.getInstance_(context)

    private val mHeaderLabel = view.findViewById<View>(R.id.header) as TextView
    private val mNameLabel = view.findViewById<View>(R.id.label) as TextView
    private val mActionLabel = view.findViewById<View>(R.id.value) as TextView
    private val mArrowView = view.findViewById<View>(R.id.arrow_image) as ImageView

    override fun getItem(): AviOnLocalNotification {
        return mAviOnLocalNotification!!
    }

    override fun showItem(aviOnLocalNotification: AviOnLocalNotification) {
        mAviOnLocalNotification = aviOnLocalNotification

        aviOnLocalNotification?.let {

            // The listener captures the notification passed to this call, and binding again
            // replaces it, so a reused row never posts an earlier item.
            contentView.setOnClickListener {
                eventManager.post(AviOnLocalNotificationActionEvent(aviOnLocalNotification))
            }

            // Visibility is restored on every bind because rows are reused and may have been
            // changed elsewhere.
            mHeaderLabel?.visibility = View.VISIBLE
            mActionLabel.visibility = View.VISIBLE

            mArrowView.visibility = View.VISIBLE

            // These start empty, so any text a case leaves unset shows as blank rather than
            // keeping the previous row's text.
            var header = ""
            var label = ""
            var action = ""

            // findItem returns a present/absent result. When the target id matches an item, its
            // name becomes the default label, and the second lookup below repeats the same search.
            val targetItemDescriptor = session.currentLocation.findItem(aviOnLocalNotification.target.targetId)

            if (targetItemDescriptor.isPresent) {
                label = session.currentLocation.findItem(aviOnLocalNotification.target.targetId).get().name
            }

            // WIFI_UNCONFIGURED, FIRMWARE_UPDATE, SCHEDULE_ERROR and CONTROLLER_NOT_ASSOCIATED
            // keep the looked-up label, which is empty if no item matched. SCHEDULE_NOT_APPLIED
            // uses fixed text, and ITEM_NOT_IN_ACCOUNT formats the target id into its label.
            when (aviOnLocalNotification.code) {
                AviOnLocalNotificationCode.WIFI_UNCONFIGURED -> {
                    header = context.getString(R.string.notifications_wifi_configure_text)
                    action = context.getString(R.string.notifications_wifi_configure_action)
                }
                AviOnLocalNotificationCode.FIRMWARE_UPDATE -> {
                    header = context.getString(R.string.notifications_ota_pending_text)
                    action = context.getString(R.string.notifications_ota_pending_action)
                }
                AviOnLocalNotificationCode.SCHEDULE_ERROR -> {
                    header = context.getString(R.string.notifications_schedule_checkup_text)
                    action = context.getString(R.string.notifications_schedule_checkup_action)
                }
                AviOnLocalNotificationCode.SCHEDULE_NOT_APPLIED -> {
                    header = context.getString(R.string.notifications_schedules_not_applied_text)
                    action = context.getString(R.string.notifications_schedules_not_applied_action)
                    label = "Some schedules not applied"
                }
                AviOnLocalNotificationCode.GROUP_ERROR -> {
                    header = context.getString(R.string.notifications_group_repair_text)
                    // The deleted-group text is used only when the lookup found no item; a found
                    // name is kept.
                    if (label.isEmpty()) {
                        label = context.getString(R.string.notifications_deleted_group)
                    }
                    action = context.getString(R.string.notifications_group_repair_action)
                }
                AviOnLocalNotificationCode.CONTROLLER_NOT_ASSOCIATED -> {
                    header = context.getString(R.string.notifications_controller_associated_text)
                    action = context.getString(R.string.notifications_controller_associated_action)
                }
                AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT -> {
                    header = context.getString(R.string.notifications_device_not_in_account_title)
                    label = context.getString(R.string.notifications_device_not_in_account_text, aviOnLocalNotification.target.targetId)
                    action = context.getString(R.string.notifications_add_device)
                }
                else -> {
                    header = context.getString(R.string.notifications_not_supported)
                    label = context.getString(R.string.notifications_update_app)
                }
            }

            // All three texts are written on every bind, so nothing from an earlier item remains.
            mHeaderLabel?.text = header
            mNameLabel?.text = label
            mActionLabel.text = action
        }
    }

}
