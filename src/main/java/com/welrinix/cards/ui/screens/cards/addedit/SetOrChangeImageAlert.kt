/*
 * Sets up an image dialog whose two buttons call back into the fragment. The positive button asks
 * it to select a new image, and the negative button asks it to delete the current image.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.content.DialogInterface
import com.welrinix.cards.R
import org.jetbrains.anko.AlertBuilder

class SetOrChangeImageAlert(
    private val fragment: Fragment,
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.titleResource = R.string.deprecated_image
        builder
                .positiveButton(R.string.deprecated_change) { fragment.selectImage() }
        builder
                .negativeButton(R.string.deprecated_delete) { fragment.deleteImage() }
    }
}
