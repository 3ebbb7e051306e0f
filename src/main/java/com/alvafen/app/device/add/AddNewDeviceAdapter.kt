/*
 * A list adapter for hardware items that keeps one checked flag per position. setItems replaces
 * the list and rebuilds the flags, re-marking previously selected items by equality. getView
 * reuses item views and passes the adapter to bind, which gives each row access to checkedArray.
 */
package com.alvafen.app.device.add

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.alvafen.domain.HardwareDescriptorable
import com.google.common.collect.Lists

import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class AddNewDeviceAdapter : BaseAdapter() {

    @RootContext
    lateinit var context: Context
    internal var items: List<HardwareDescriptorable> = Lists.newArrayList()
    /**
     * This array is parallel to items, with index i flagging item i. The two stay aligned only
     * when items are set through setItems.
     */
    var checkedArray: BooleanArray = BooleanArray(0)

    fun setItems(items: List<HardwareDescriptorable>, selectedItems: List<HardwareDescriptorable>?) {
        this.items = items
        // The new array starts all false. For example, with 3 items and a selection holding the
        // item at index 2, it becomes false, false, true.
        checkedArray = BooleanArray(items.size)
        if (selectedItems != null) {
            restoreSelection(selectedItems)
        }
    }

    private fun restoreSelection(selectedItems: List<HardwareDescriptorable>) {
        for (selectedItem in selectedItems) {
            // indexOf matches by equals and returns -1 for items that are no longer listed, and
            // those are skipped. With duplicate items, only the first is marked.
            val position = items.indexOf(selectedItem)
            if (position >= 0 && position < checkedArray.size) {
                checkedArray[items.indexOf(selectedItem)] = true
            }
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    fun getPosition(item: HardwareDescriptorable): Int {
        return items.indexOf(item)
    }

    override fun getItem(position: Int): HardwareDescriptorable {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so they change whenever the list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: AddNewDeviceItemView

        if (convertView == null) {
            view = AddNewDeviceItemView_.build(context)
        } else {
            // The cast assumes every recycled view came from this adapter as an
            // AddNewDeviceItemView.
            view = convertView as AddNewDeviceItemView
        }

        val item = getItem(position)
        view.bind(item, this)

        return view
    }
}
