/*
 * Hosts an already built view: onCreateView returns whatever root holds, so root must be set
 * before the fragment creates its view, or no view is shown.
 */
package com.welrinix.cards.ui.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import com.welrinix.base.BaseFragment

class HelpWrapperFragment : BaseFragment<ViewModel>(0) {

    var root : View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return root
    }
}
