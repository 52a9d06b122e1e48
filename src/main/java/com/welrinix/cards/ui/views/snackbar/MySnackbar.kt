/*
 * Shows a transient bar pinned to the top of the screen, holding a message prefixed by a fixed
 * symbol. make finds a parent by walking up from the given view, inflates a MySnackbarView and
 * wraps it. show moves the bar's gravity to the top before the base class displays it. show(after)
 * also schedules a callback.
 */
package com.welrinix.cards.ui.views.snackbar

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.welrinix.cards.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class MySnackbar(
        parent: ViewGroup,
        content: MySnackbarView
) : BaseTransientBottomBar<MySnackbar>(parent, content, content) {

    /**
     * Clears the base bar's own background and padding so that only the inflated content view's
     * look shows.
     */
    init {
        view.setBackgroundColor(ContextCompat.getColor(view.context, android.R.color.transparent))
        view.setPadding(0, 0, 0, 0)
    }

    override fun show() {
        view.apply {
            // The bar's layout params are FrameLayout or CoordinatorLayout params; Gravity.TOP
            // places the bar at the top of the parent.
            val params = layoutParams
            // Params of any other type, or null, pass through unchanged, so the bar keeps the
            // placement the base class gives it.
            when (params) {
                is FrameLayout.LayoutParams -> params.gravity = Gravity.TOP
                is CoordinatorLayout.LayoutParams -> params.gravity = Gravity.TOP
            }
            layoutParams = params
        }
        super.show()
    }

    /**
     * @param after action invoked on the main thread 2750 ms after the [MySnackbar] is shown
     */
    fun show(after: () -> Unit) {
        show()
        Observable.timer(
                2750,
                TimeUnit.MILLISECONDS
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe { after() }
    }

    companion object {
        fun make(
                view: View,
                @StringRes messageRes: Int
        ): MySnackbar {
            // If neither the view nor any ancestor is a CoordinatorLayout or FrameLayout, there is
            // nowhere to attach the bar, so make fails at once.
            val parent = view.findSuitableParent() ?: throw IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view."
            )
            // The layout's root must be a MySnackbarView or the cast throws. Passing parent with
            // attachToRoot false gives the view parent-typed layout params without adding it, and
            // show adjusts those params.
            val customView = LayoutInflater.from(view.context).inflate(R.layout.my_layout_snackbar, parent, false) as MySnackbarView
            val checkMark = "\u2713"

            val message = checkMark + " " + view.context.resources.getString(messageRes)
            customView.message.text = message
            return MySnackbar(parent, customView)
        }
    }
}
