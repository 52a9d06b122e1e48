package com.welrinix.cards.utils

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

/**
 * An animator that can be used to animate any view down by its height
 */
class AnimatorHideDownByHeightSymmetrical(val view: View, val duration: Long) {

    /**
     * needHide keeps the latest request, so a call made while an animation runs is applied when
     * that animation ends.
     */
    private var needHide = false
    private var isHidden = false
    private var isAnimating = false
    private var withAlpha = false

    /**
     * Call before animate(). Hiding then fades to alpha 0, while showing always restores alpha 1.
     */
    fun withAlpha(): AnimatorHideDownByHeightSymmetrical {
        withAlpha = true

        return this
    }

    /**
     * set "hide = true" to hide or false to show
     */
    fun animate(hide: Boolean) {
        if (view == null) return

        // set the height to check for animation
        val animatePixels = view.measuredHeight.toFloat()

        // update hidden mode
        needHide = hide

        // While animating, a call only updates needHide. A zero measured height (not laid out yet)
        // skips the animation and leaves isHidden unchanged.
        if (!isAnimating && animatePixels.toInt() != 0) {
            if (hide && !isHidden) {
                // The view stays VISIBLE when hidden. It is only moved down by its own height and
                // optionally faded.
                view.visibility = View.VISIBLE
                view.animate()
                    .withStartAction { bottomButtonsAnimationStart() }
                    .withEndAction { bottomButtonsAnimationEndHide() }
                    .setDuration(duration)
                    .setInterpolator(AccelerateInterpolator())
                    .alpha(if (withAlpha) 0f else 1f)
                    .translationY(animatePixels)
                    .start()

            } else if (!hide && isHidden) {
                view.visibility = View.VISIBLE
                view.animate()
                    .withStartAction { bottomButtonsAnimationStart() }
                    .withEndAction { bottomButtonsAnimationEndShow() }
                    .setDuration(duration)
                    .setInterpolator(DecelerateInterpolator())
                    .alpha(1f)
                    .translationY(0f)
                    .start()
            }
        }

    }

    private fun bottomButtonsAnimationStart() {
        isAnimating = true
    }

    private fun bottomButtonsAnimationEndHide() {
        isAnimating = false
        isHidden = true
        // Replays the latest request. If it still matches the new isHidden state, this call does
        // nothing.
        animate(needHide) // if conditions changed during animation we need change the state to opposite
    }

    private fun bottomButtonsAnimationEndShow() {
        isAnimating = false
        isHidden = false
        animate(needHide) // if conditions changed during animation we need change the state to opposite
    }


}
