/*
 * Replaces ViewPager's private scroller, by reflection at construction, with one whose duration
 * can be pinned. Both constructors run the init block; if the field cannot be set the failure is
 * only logged, the pager keeps its own scroller and the speed setters then have no effect.
 */
package com.welrinix.cards.ui.screens.cards.main

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import timber.log.Timber

/**
 * The pager of the cards screen: setScrollerSpeed makes every page scroll take the given number
 * of milliseconds, until resetScrollerSpeed restores ViewPager's own timing.
 */
class ScrollerSpeedViewPager : ViewPager {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    /**
     * Declared before init, since property initializers run in order and init must find it set.
     */
    private val scroller = FixedSpeedScroller(context)

    init {
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun setScrollerSpeed(durationMs: Int) {
        scroller.fixedDuration = durationMs
    }

    fun resetScrollerSpeed() {
        scroller.fixedDuration = null
    }

    private class FixedSpeedScroller(context: Context) : Scroller(context, Interpolator { t ->
        // ViewPager's own quintic ease-out
        val u = t - 1.0f
        /**
         * Maps t in 0..1 onto 0..1, fast at first and slow at the end: e.g. t = 0.5 gives u =
         * -0.5, u⁵ = -0.03125, result 0.96875.
         */
        u * u * u * u * u + 1.0f
    }) {
        var fixedDuration: Int? = null

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, fixedDuration ?: duration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, fixedDuration ?: 250)
        }
    }
}
