/*
 * List adapter for drawer rows, backed by a mutable list of DrawerItem that callers fill with
 * addItem and empty with clear. Each row is shown by a DrawerItemView, and each item's
 * isItemEnabled flag decides whether its row can be clicked.
 */
package com.alvafen.app.device

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.google.common.collect.Lists

import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class DrawerAdapter : BaseAdapter() {

    @RootContext
    protected lateinit var context: Context

    internal var items: MutableList<DrawerItem> = Lists.newArrayList()

    fun addItem(drawerItem: DrawerItem) {
        items.add(drawerItem)
    }

    fun clear() {
        items.clear()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): DrawerItem {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        // The id is the item's icon resource id, so two items with the same icon report the same
        // id.
        return items[i].itemIconId.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view
        val rowView: DrawerItemView

        // A recycled row is cast to DrawerItemView and bound again; a new one is built only when
        // there is nothing to reuse.
        if (view == null) {
            rowView = DrawerItemView_.build(context)
            view = rowView
        } else {
            rowView = view as DrawerItemView
        }

        rowView.bind(getItem(i))
        return view
    }

    override fun isEnabled(position: Int): Boolean {
        return getItem(position).isItemEnabled
    }


}
