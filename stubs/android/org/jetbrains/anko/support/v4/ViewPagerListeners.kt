// Stand-in for Anko (org.jetbrains.anko:anko-support-v4), not the real library, on the androidx
// ViewPager. onPageChangeListener { } registers a real OnPageChangeListener; onPageSelected { }
// gives the lambda run with the newly selected page.
package org.jetbrains.anko.support.v4

import androidx.viewpager.widget.ViewPager

fun ViewPager.onPageChangeListener(init: __ViewPager_OnPageChangeListener.() -> Unit) {
    val listener = __ViewPager_OnPageChangeListener()
    listener.init()
    addOnPageChangeListener(listener)
}

class __ViewPager_OnPageChangeListener : ViewPager.OnPageChangeListener {
    private var onPageSelected: ((Int) -> Unit)? = null

    fun onPageSelected(listener: (Int) -> Unit) {
        onPageSelected = listener
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageSelected(position: Int) {
        onPageSelected?.invoke(position)
    }

    override fun onPageScrollStateChanged(state: Int) = Unit
}
