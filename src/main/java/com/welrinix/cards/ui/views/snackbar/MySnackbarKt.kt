@file:JvmName("MySnackbarKt")

package com.welrinix.cards.ui.views.snackbar

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

/**
 * Walks up the view hierarchy and returns the first [CoordinatorLayout] or the content
 * [FrameLayout]; otherwise the outermost other [FrameLayout] found, or null.
 */
fun View.findSuitableParent(): ViewGroup? {
    var view = this
    var fallback: ViewGroup? = null
    do {
        if (view is CoordinatorLayout) {
            return view
        } else if (view is FrameLayout) {
            if (view.id == android.R.id.content) {
                return view
            } else {
                // Each later FrameLayout overwrites this, so the outermost non-content one is
                // kept.
                fallback = view
            }
        }

        // A parent that is not a View means the root was reached, so the fallback is returned,
        // possibly null.
        view = view.parent as? View ?: return fallback
    } while (true)
}
