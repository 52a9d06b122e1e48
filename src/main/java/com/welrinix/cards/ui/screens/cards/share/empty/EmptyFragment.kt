/*
 * Shows the fragment_empty layout with its own empty view model, binding no views or actions.
 */
package com.welrinix.cards.ui.screens.cards.share.empty

import com.welrinix.base.BaseFragment
import com.welrinix.cards.R

class EmptyFragment : BaseFragment<ViewModel>(
    R.layout.fragment_empty,
    viewModelClass = ViewModel::class.java
) {

    override fun initViews() {
    }

    override fun initActions() {
    }
}
