/*
 * Shows one Behavior per RecyclerView row through its data binding, flushing the binding at once
 * so the row updates before it is drawn.
 */
package com.alvafen.app.device.details

import androidx.recyclerview.widget.RecyclerView
import com.alvafen.databinding.ItemListBehaviorBinding
import com.alvafen.domain.Behavior

open class MyViewHolder(private val binding: ItemListBehaviorBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(item: Behavior) {
        binding.behavior = item
        binding.executePendingBindings()
    }
}
