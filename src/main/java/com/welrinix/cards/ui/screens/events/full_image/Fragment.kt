/*
 * Shows one event image full screen. It hands the fragment arguments to the view model, draws the
 * URL the view model publishes with Glide scaled to fit the view, and closes when the image is
 * tapped.
 */
package com.welrinix.cards.ui.screens.events.full_image

import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.loadWithProgress
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import kotlinx.android.synthetic.main.fragment_full_image_events.view.*

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_full_image_events,
    R.string.deprecated_title_empty,
    viewModelClass = ViewModel::class.java
) {
    override fun initViews() {
        viewModel.viewReady(arguments)
    }

    override fun initActions() {
        // Any tap on the image closes the screen, so the image view doubles as the dismiss
        // control.
        requireView().image.setOnClickListenerWithLogging {
            close()
        }
    }

    override fun initObservers() {
        viewModel.imageUrl.observe(this, ::observeOnImageUrl)
    }

    private fun observeOnImageUrl(imageUrl: String) {
        GlideApp.with(this@Fragment)
            .loadWithProgress(imageUrl, false, R.color.events_text_header)
            .fitCenter()
            .into(requireView().image)
    }
}
