package com.welrinix.cards.ui.screens.cards.full_image

import android.widget.ImageView
import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_full_image_cards,
    titleId = R.string.deprecated_title_empty,
    viewModelClass = ViewModel::class.java
) {

    override fun initViews() {
        viewModel.viewReady(arguments)
    }

    override fun initActions() {
        requireView().findViewById<ImageView>(R.id.image).setOnClickListenerWithLogging {
            //simply close on image click
            close()
        }
        // The home button closes the screen just as a tap on the image does.
        requireView().findViewById<ImageView>(R.id.custom_button_home).setOnClickListenerWithLogging {
            close()
        }
    }

    /**
     * Observes the image URL of the view model.
     */
    override fun initObservers() {

        viewModel.getImageUrl().observe(
            this,
            ::observeOnImageUrl
        )
    }

    /**
     * Observer function to update the image URL of the fragment.
     * @param url The image URL to be set.
     */
    private fun observeOnImageUrl(url: String?) {
        // Load the image using Glide and set it to the image view
        GlideApp.with(this)
            .load(url)
            .fitCenter()
            .into(requireView().findViewById<ImageView>(R.id.image))
    }

    /**
     * Called when the fragment is resumed.
     * Occupies the action bar.
     */
    override fun onResume() {
        // Taken before the base resume and given back on pause, so the action bar is held only
        // while this screen is in the foreground.
        activity.occupyActionBar(true)

        super.onResume()
    }

    /**
     * Called when the fragment is paused.
     * Stops occupying the action bar.
     */
    override fun onPause() {
        activity.occupyActionBar(false)
        super.onPause()
    }

    /**
     * Called when the fragment is destroyed.
     * Releases the action bar.
     */
    override fun onDestroy() {
        // By now onPause has already dropped occupation; the action bar is released only once the
        // fragment is destroyed.
        activity.releaseActionBar()

        super.onDestroy()
    }


}
