/*
 * RecyclerView holder whose subclasses fill the view from one item.
 */
package com.welrinix.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BindableViewHolder<T>(val view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(data: T)
}
