/*
 * Binds one Controller to a clone-configuration row: its name, its thumbnail through
 * PictureMapper, and a checkbox that mirrors whether the adapter's selection list contains it.
 * Tapping the checkbox flips its state, adds or removes the controller in that shared selection,
 * and posts a CloneConfigurationEvent with the new state. That is the event type the clone
 * activity handles to enable or disable saving.
 */
package com.alvafen.app.device.list

import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.CloneConfigurationEvent
import com.alvafen.domain.Controller
import com.alvafen.event.EventManager
import com.alvafen.util.PictureMapper

/**
 * Creates and initializes the views inside a CloneConfiguration list item
 *
 * @param view base view of the item
 * @param adapter adapter to which the item belongs
 */
internal class CloneConfigurationListItemViewHolder(view: View?,
                                                    private var adapter: CloneConfigurationListAdapter) :
        ViewHolder<Controller>(view, adapter) {

    private val mNameLabel: TextView = view?.findViewById<View>(R.id.item_name_label) as TextView
    private val mCheckedTextView: CheckedTextView = view!!.findViewById<View>(R.id.item_check) as CheckedTextView
    private val mThumbnail: ImageView = view!!.findViewById<View>(R.id.item_device_thumbnail) as ImageView
    private val mProgressBar: ProgressBar = view!!.findViewById<View>(R.id.item_device_image_progress) as ProgressBar
    private lateinit var mController: Controller
    /**
     * Sized from the adapter's item count when the holder is built, and indexed by each
     * controller's adapter position.
     */
    private val isChecked: BooleanArray = BooleanArray(adapter.itemCount)
    /**
     * Each holder creates its own EventManager instance to post selection events.
     */
    private val eventManager: EventManager = EventManager()

    private val TAG = ScheduleListItemViewHolder::class.java.simpleName

    override fun getItem(): Controller {
        return mController
    }

    override fun showItem(mController: Controller?) {
        if (mController != null) {
            this.mController = mController
            mNameLabel.text = mController.name
            val pictureFile = mController.picture
            PictureMapper.setImage(null, mThumbnail, mProgressBar, pictureFile, mController.pictureLastUpdate)
            try {
                // The checked state is rebuilt from the adapter's selection on every bind. If the
                // position lookup or array index fails, it only logs and leaves the checkbox as it
                // was.
                isChecked[adapter.getPosition(mController)] = adapter.selectedControllers.contains(mController)
                mCheckedTextView.isChecked = isChecked[adapter.getPosition(mController)]
            } catch (e: Exception) {
                AviOnLogger.d(TAG, "location not set")
            }

            // Set again on every bind, replacing the previous listener. For example, an unchecked
            // box yields true, so it becomes checked and its controller is added to the selection.
            mCheckedTextView.setOnClickListener { v ->
                val view = v as CheckedTextView
                isChecked[adapter.getPosition(mController)] = !view.isChecked
                if (!isChecked[adapter.getPosition(mController)]) {
                    view.isChecked = false
                    adapter.removeControllerToSelection(this.mController)
                } else {
                    view.isChecked = true
                    adapter.addControllerToSelection(this.mController)
                }
                AviOnLogger.d(TAG, "checked: " + view.isChecked)
                eventManager.post(CloneConfigurationEvent(mController, view.isChecked))
            }
        }
    }
}
