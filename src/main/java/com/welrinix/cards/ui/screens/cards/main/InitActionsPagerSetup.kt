/*
 * Configures an Anko ViewPager page-change listener so that every selected page position is passed
 * to pageSelected on the given Fragment's view model.
 */
package com.welrinix.cards.ui.screens.cards.main

import org.jetbrains.anko.support.v4.__ViewPager_OnPageChangeListener

class InitActionsPagerSetup(private val fragment: Fragment) : Function1<__ViewPager_OnPageChangeListener, Unit> {
    override fun invoke(listener: __ViewPager_OnPageChangeListener) {
        listener.apply {
            onPageSelected(fun(position: Int) {
                fragment.viewModel.pageSelected(position)
            })
        }
    }
}
