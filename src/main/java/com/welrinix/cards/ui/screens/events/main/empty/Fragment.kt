/*
 * Shows the empty-events layout as a BaseFragment with its own title, bound to the main events
 * ViewModel. Its three setup hooks have empty bodies, so no views, actions or observers are wired
 * here.
 */
package com.welrinix.cards.ui.screens.events.main.empty

import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.ui.screens.events.main.ViewModel

class Fragment:
    BaseFragment<ViewModel>(
        R.layout.fragment_events_empty,
        R.string.deprecated_title_empty,
        viewModelClass = com.welrinix.cards.ui.screens.events.main.ViewModel::class.java
    ) {
    override fun initViews() {

    }

    override fun initActions() {

    }

    override fun initObservers() {

    }
}
