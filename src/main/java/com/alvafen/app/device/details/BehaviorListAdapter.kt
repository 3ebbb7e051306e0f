/*
 * Shows a fixed list of behaviors in a RecyclerView with one data-bound row each, and routes taps
 * on a row to BehaviorListHandlers.
 */
package com.alvafen.app.device.details

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.databinding.ItemListBehaviorBinding
import com.alvafen.domain.Behavior

open class BehaviorListAdapter (var behaviorList: List<Behavior>) : RecyclerView.Adapter<MyViewHolder>() {

    override fun getItemCount(): Int {
        return behaviorList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(behaviorList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding = ItemListBehaviorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Every row gets its own handler instance, and the layout binding wires the row's events
        // to it.
        binding.handler = BehaviorListHandlers()
        return MyViewHolder(binding)
    }
}
