/*
 * Content view for MySnackbar that inflates its own layout and exposes the message TextView, which
 * MySnackbar.make fills in. It also receives the bar's enter and exit animation callbacks.
 */
package com.welrinix.cards.ui.views.snackbar

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.ContentViewCallback
import com.welrinix.cards.R

class MySnackbarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), ContentViewCallback {

    val message: TextView


    init {
        // The inflated layout must contain a view with the id message, which is read just below.
        View.inflate(context, R.layout.my_snackbar_view, this)
        // Lets the overshoot draw into the padding area instead of being clipped there.
        clipToPadding = false

        message = findViewById(R.id.message)
    }

    /**
     * There is no exit animation for the content, so the text stays as it is while the bar itself
     * leaves.
     */
    override fun animateContentOut(delay: Int, duration: Int) {
        //Empty
    }

    /**
     * Ignores the delay and duration the bar passes in. The message grows from zero to full scale
     * in 500 ms, and the overshoot briefly scales it past 1 before it settles.
     */
    override fun animateContentIn(delay: Int, duration: Int) {
        val scaleX = ObjectAnimator.ofFloat(message, View.SCALE_X, 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(message, View.SCALE_Y, 0f, 1f)
        val mainAnimatorSet = AnimatorSet().apply {
            interpolator = OvershootInterpolator()
            setDuration(500L)
            playTogether(
                    scaleX,
                    scaleY
            )
        }
        mainAnimatorSet.start()
    }
}
