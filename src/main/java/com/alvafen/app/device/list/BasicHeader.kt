/*
 * Builds section header rows for FlexibleAdapter lists. Each header inflates the section header
 * layout and binds its title into the holder's text view. Because equality and hashCode depend on
 * the title alone, the adapter treats two headers with the same title as the same header.
 */
package com.alvafen.app.device.list

import android.view.View
import android.widget.TextView
import com.alvafen.R
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractHeaderItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.FlexibleViewHolder

/**
 * Section header of a list: a title row shown above the items of its section.
 */
class BasicHeader(val title: String) : AbstractHeaderItem<BasicHeader.HeaderViewHolder>() {

    override fun getLayoutRes(): Int {
        return R.layout.list_section_header
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): HeaderViewHolder {
        return HeaderViewHolder(view, adapter)
    }

    /**
     * Only the title is bound. Position and payloads are ignored, so every bind rewrites the text.
     */
    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: HeaderViewHolder, position: Int, payloads: MutableList<Any>?) {
        holder.title.text = title
    }

    /**
     * Headers are the same when their titles are.
     */
    override fun equals(other: Any?): Boolean {
        return other is BasicHeader && other.title == title
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }

    /**
     * The true flag marks the holder as usable for a sticky header.
     */
    class HeaderViewHolder(view: View, adapter: FlexibleAdapter<*>) : FlexibleViewHolder(view, adapter, true) {
        /**
         * Throws when the holder is created if the layout lacks header_title.
         */
        val title: TextView = view.findViewById<TextView>(R.id.header_title)!!
    }
}
