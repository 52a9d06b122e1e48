/*
 * Defers adapter setup until the pager is attached to a window. Normal setAdapter calls are
 * ignored, and the adapter given to storeAdapter is set in onAttachedToWindow, after which the
 * stored indicator is bound.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import me.relex.circleindicator.CircleIndicator

class LazyAdapterViewPager : ViewPager {

    var mPagerAdapter: PagerAdapter? = null
        get() = field

    var mPageIndicator: CircleIndicator? = null


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun setAdapter(adapter: PagerAdapter?) {
        // disable default adapter setup
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Without a stored adapter the indicator is not bound either, and each reattach sets the
        // adapter again.
        mPagerAdapter?.let {
            super.setAdapter(it)
            mPageIndicator?.setViewPager(this)
        }
    }

    fun storeAdapter(pagerAdapter: PagerAdapter) {
        mPagerAdapter = pagerAdapter
    }

    fun storeIndicator(indicator: CircleIndicator) {
        mPageIndicator = indicator
    }
}
