/*
 * Backs a list of OperableItems that a schedule can be applied to, holding a checkedArray of
 * selection flags at the same indexes as items. setItems replaces the items, clears every flag,
 * and then re-marks any items found in an optional saved list. getView builds or reuses an
 * ApplyScheduleOperableItemItemView and binds it to the item, this adapter and schedule, so
 * schedule must be assigned before the list is drawn.
 */
package com.alvafen.app.device.schedule

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.alvafen.domain.OperableItem
import com.alvafen.domain.schedule.Schedule
import com.google.common.collect.Lists

import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.RootContext

@EBean
open class ApplyScheduleOperableItemAdapter : BaseAdapter() {

    @RootContext
    lateinit var context: Context
    lateinit var schedule: Schedule
    internal var items: List<OperableItem> = Lists.newArrayList()
    /**
     * Holds one flag per entry of items at the same index, and it is resized only by setItems.
     */
    var checkedArray: BooleanArray = BooleanArray(0)

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): OperableItem {
        return items[i]
    }

    /**
     * Matches with equals and returns -1 when the item is absent.
     */
    fun getPosition(descriptorable: OperableItem): Int {
        return items.indexOf(descriptorable)
    }

    /**
     * The position doubles as the id, so ids change when setItems reorders the items.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        var view = view
        if (view == null) {
            view = ApplyScheduleOperableItemItemView_.build(context)
        }
        val item = getItem(i)

        val operableItemItemView = view as ApplyScheduleOperableItemItemView
        operableItemItemView.bind(item, this, schedule)

        return view
    }

    fun setItems(allItems: List<OperableItem>, list: List<OperableItem>?) {
        items = allItems
        // A new array is all false, so the previous selection is lost unless list is given.
        checkedArray = BooleanArray(allItems.size)
        if (list != null) {
            restoreSelection(list)
        }
    }

    private fun restoreSelection(collection: Collection<OperableItem>) {
        for (item in collection) {
            val indexOf = items.indexOf(item)
            // Saved items not present in items are skipped. For items [A,B,C] and a saved list
            // [C,D], only C's index is set, giving [false,false,true]. With duplicates, indexOf
            // marks only the first copy.
            if (indexOf >= 0 && indexOf < checkedArray.size)
                checkedArray[items.indexOf(item)] = true
        }
    }
}
