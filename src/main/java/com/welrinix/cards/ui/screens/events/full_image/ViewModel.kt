/*
 * Reads the image URL from the screen arguments and publishes it for the fragment to observe; with
 * null or empty arguments nothing is published, so no image is loaded.
 */
package com.welrinix.cards.ui.screens.events.full_image

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welrinix.base.ARG_URL
import com.welrinix.base.BaseViewModel
import com.welrinix.base.mutableSet

class ViewModel : BaseViewModel() {
    val imageUrl: LiveData<String> = MutableLiveData()

    fun viewReady(args: Bundle?) {
        if (args != null && args.size() > 0) {
            val url = args.getString(ARG_URL)!!
            imageUrl.mutableSet(url)
        }
    }
}
