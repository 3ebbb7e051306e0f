/*
 * Abstract RecyclerView adapter that adds add, remove, lookup and change-notify operations keyed
 * by item, so callers can work with items instead of raw positions.
 */
package com.alvafen.app.common.list

import androidx.recyclerview.widget.RecyclerView

abstract class GenericAdapter<I, VH : ViewHolder<*>> : RecyclerView.Adapter<VH>() {

    abstract fun addItem(item: I): Boolean
    abstract fun addItem(item: I, pos: Int): Boolean
    abstract fun removeItem(item: I): Boolean
    abstract fun removeItem(item: I, pos: Int): Boolean
    abstract fun contains(item: I): Boolean
    abstract fun contains(item: I, pos: Int): Boolean
    abstract fun getPosition(item: I): Int
    /**
     * These overloads take an extra pos or viewType argument, whose meaning is left to each
     * subclass.
     */
    abstract fun getPosition(item: I, viewType: Int): Int
    abstract fun notifyItemChanged(item: I)
    abstract fun notifyItemChanged(item: I, viewType: Int)
    abstract fun updateList(vararg list: List<I>)
}
