package com.welrinix.cards.ui.screens.cards.contact

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target that resizes the fragment's image view to fit each loaded drawable.
 */
class ConnectionImageTarget(
    private val fragment: Fragment,
    view: ImageView
) : DrawableImageViewTarget(view) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // Fit the image view to the loaded drawable's size before it is shown
        fragment.adjustImageHeightForSize(resource.intrinsicWidth, resource.intrinsicHeight)
        // The resize runs before the superclass sets the drawable, so the drawable is first shown
        // at the adjusted height.
        super.onResourceReady(resource, transition)
    }
}
