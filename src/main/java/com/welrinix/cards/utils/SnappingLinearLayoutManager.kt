/*
 * Each smoothScrollToPosition builds a one-off scroller that takes its direction from this manager
 * and snaps the target's top to the list's top.
 */
package com.welrinix.cards.utils

import android.content.Context
import android.graphics.PointF
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager whose smooth scroll stops with the target item at the top.
 */
class SnappingLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // Delegating to the manager gives the scroller the direction toward a target that is
            // not laid out yet.
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? =
                this@SnappingLinearLayoutManager.computeScrollVectorForPosition(targetPosition)

            // SNAP_TO_START aligns the item's top edge with the list's top padding, also when
            // scrolling upward.
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
