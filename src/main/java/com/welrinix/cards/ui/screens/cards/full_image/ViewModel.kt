package com.welrinix.cards.ui.screens.cards.full_image

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_URL
import com.welrinix.base.BaseViewModel
import com.welrinix.base.mutableSet

class ViewModel : BaseViewModel() {
    /**
     * Exposed as read-only LiveData; only viewReady writes to it, through mutableSet.
     */
    private val imageUrl: LiveData<String> = MutableLiveData<String>()
    fun getImageUrl(): LiveData<String> {
        return imageUrl
    }

    /**
     * Called when the fragment is ready to display the image.
     * @param arguments The bundle containing the image URL argument.
     */
    fun viewReady(arguments: Bundle?) {
        arguments?.let {
            // Null or empty arguments leave the URL unset, so nothing loads; a bundle without
            // ARG_URL still sets null.
            if (it.size() > 0) {
                // Set the image URL from the arguments to the LiveData
                imageUrl.mutableSet(it.getString(ARG_URL))
            }
        }
    }
}
