package com.alvafen.app.device.list

import com.google.common.base.Optional
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

/**
 * FlexibleAdapter over a list of model items (T). Each model item is wrapped in the adapter item
 * (AI) that createAdapterItem builds; the model list is kept beside the adapter items, in the same
 * order, so that rows can find the position of their model item and callers can read the model
 * item behind a position (header rows of subclasses not counted).
 */
abstract class AviOnListAdapter<AI : IFlexible<*>, T>(items: List<T>) : FlexibleAdapter<AI>(null) {

    private val modelItems: MutableList<T> = ArrayList()
    private val adapterItems: MutableList<AI> = ArrayList()

    init {
        setItems(items)
    }

    /**
     * Wraps one model item into its adapter item.
     */
    abstract fun createAdapterItem(item: T): AI

    /**
     * Replaces every row with the given model items, in their order.
     */
    open fun setItems(items: List<T>) {
        modelItems.clear()
        modelItems.addAll(items)
        adapterItems.clear()
        for (item in items) {
            adapterItems.add(createAdapterItem(item))
        }
        updateDataSet(ArrayList(adapterItems))
    }

    /**
     * Appends one model item, as a row, at the end of the list.
     */
    protected fun appendItem(item: T) {
        val adapterItem = createAdapterItem(item)
        modelItems.add(item)
        adapterItems.add(adapterItem)
        addItem(adapterItem)
    }

    /**
     * Adapter position of the row of the model item at this index (header rows counted), -1 if
     * there is none.
     */
    fun getAdapterPosition(index: Int): Int {
        return if (index >= 0 && index < adapterItems.size) getGlobalPositionOf(adapterItems[index]) else -1
    }

    /**
     * Index of the model item among the model items, -1 if absent.
     */
    fun getPosition(item: T): Int {
        return modelItems.indexOf(item)
    }

    /**
     * The model item at the given index of the model items (headers not counted).
     */
    fun getModelItem(position: Int): Optional<T> {
        return if (position >= 0 && position < modelItems.size) Optional.fromNullable(modelItems[position]) else Optional.absent()
    }
}
