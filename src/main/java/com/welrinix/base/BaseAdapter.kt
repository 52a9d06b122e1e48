/*
 * Generic RecyclerView adapter over an ArrayList of items, with views built from one layout and a
 * holder constructor reference. Each bind fills the holder and attaches a click handler that
 * passes the bound item to itemClickListener. update swaps the whole list and redraws. remove
 * deletes one row in place and animates its removal.
 */
package com.welrinix.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import kotlin.reflect.KFunction

open class BaseAdapter<T : BaseAdapterItemType, VH : BindableViewHolder<T>>(
    val inflater: LayoutInflater,
    val layoutIDs: Array<Int>,
    val constructorVH: KFunction<VH>,
    data: ArrayList<T>,
    val itemClickListener: (item: T) -> Unit = {},
    val useSwipeReveal: Boolean = false
) : RecyclerView.Adapter<VH>() {

    // Replaced only through update, so the adapter always sees the list it was last handed.
    var data: ArrayList<T> = data
        private set

    init {
        if (useSwipeReveal) {
        }
    }

    fun update(data: ArrayList<T>){
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): VH {
        @Suppress("UNCHECKED_CAST")
        val create = constructorVH as (View) -> VH
        // Only the first layout is used, matching the single view type reported below.
        val view = inflater.inflate(layoutIDs[0], parent, false)
        return create.invoke(view)
    }


    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = data[position]
        if (useSwipeReveal) {
        }
        holder.bind(item)
        // The listener is reset on every bind so a recycled view reports its current item, not an
        // old one.
        holder.view.setOnClickListenerWithLogging {
            itemClickListener(item)
        }
    }

    fun remove(position : Int) {
        // Mutates the same list object the caller passed in, so the caller's list shrinks too.
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
