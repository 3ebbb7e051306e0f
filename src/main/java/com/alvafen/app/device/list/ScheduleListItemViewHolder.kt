package com.alvafen.app.device.list

import android.view.View
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.common.list.ViewHolder
import com.alvafen.domain.schedule.Schedule

/**
 * Row of the schedules list: the schedule's name and when it runs. A tap opens the schedule.
 */
class ScheduleListItemViewHolder(view: View, adapter: ScheduleListAdapter) : ViewHolder<Schedule>(view, adapter) {

    private val nameLabel: TextView = view.findViewById<TextView>(R.id.schedule_name)!!
    private val timeLabel: TextView = view.findViewById<TextView>(R.id.schedule_time)!!
    private var schedule: Schedule? = null

    override fun getItem(): Schedule? {
        return schedule
    }

    override fun showItem(item: Schedule) {
        schedule = item
        nameLabel.text = item.name
        timeLabel.text = item.getTimeLabel(itemView.resources, false)
    }
}
