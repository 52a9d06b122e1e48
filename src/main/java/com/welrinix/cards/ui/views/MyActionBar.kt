/*
 * Drives a custom app bar with a title, an optional left icon, up to two right icons and a right
 * text action. setup stores the options and style, then update shows or hides each slot depending
 * on whether its option is null, and hideProgress shows the title. styleBig chooses which of two
 * title views appears, and showProgress hides both titles while the spinner shows.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.welrinix.base.BaseCustomView
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import kotlinx.android.synthetic.main.my_action_bar.view.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.setTextResource

class MyActionBar(context: Context, attrs: AttributeSet) : BaseCustomView(
        context, attrs, R.layout.my_action_bar
) {

    private var leftIconOption: AppBarIconOption? = null
    private var rightIconOption1: AppBarIconOption? = null
    private var rightIconOption2: AppBarIconOption? = null
    private var rightTextOption: AppBarTextOption? = null
    private var styleBig = false

    fun setup(
            titleText: String?,
            leftIconOption: AppBarIconOption? = null,
            rightIconOption1: AppBarIconOption? = null,
            rightIconOption2: AppBarIconOption? = null,
            rightTextOption: AppBarTextOption? = null,
            backgroundColorResource: Int = R.color.RD_white,
            styleBig: Boolean = false
    ) {
        this.leftIconOption = leftIconOption
        this.rightIconOption1 = rightIconOption1
        this.rightIconOption2 = rightIconOption2
        this.rightTextOption = rightTextOption
        root_lay.setBackgroundColorResource(backgroundColorResource)

        this.styleBig = styleBig

        showTitle(true)
        update(titleText)
        hideProgress()
    }

    private fun update(text: String?) {
        // A null title keeps the current text of both title views, while the icons and the text
        // action are still refreshed.
        text?.let {
            title.setText(text)
            big_title.setText(text)
        }
        updateIcon(option_left_icon, leftIconOption)
        updateIcon(option_right_icon1, rightIconOption1)
        updateIcon(option_right_icon2, rightIconOption2)
        updateText(option_right_text, rightTextOption)
    }

    /**
     * A null option hides the icon; otherwise the image, click handler and padding are set.
     * paddingDip is converted by screen density, so 8 dip becomes 16 px on a 2.0 density screen.
     */
    private fun updateIcon(icon: ImageView, option: AppBarIconOption?) {
        option?.let {
            icon.visible(true)
            icon.setImageResource(option.imageResourceId)
            icon.setOnClickListenerWithLogging {
                option.onClick()
            }

            val padding = context.dip(option.paddingDip)
            icon.setPadding(padding, padding, padding, padding)

        } ?: icon.visible(false)
    }

    /**
     * Works like updateIcon but for the text slot, and sets no padding.
     */
    private fun updateText(text: TextView, option: AppBarTextOption?) {
        option?.let {
            text.visible(true)
            text.setText(option.text)
            text.setOnClickListenerWithLogging {
                option.onClick()
            }
        } ?: text.visible(false)
    }

    /**
     * Sets only the small title view; big_title, which is the one shown when styleBig is true,
     * keeps its text.
     */
    fun setTitle(textResourceId: Int) {
        title.setTextResource(textResourceId)
    }

    fun setTitle(text: String) {
        title.setText(text)
    }

    /**
     * Updates just this slot and leaves the other options and the title as they are.
     */
    fun setLeftIconOption(option: AppBarIconOption) {
        leftIconOption = option
        updateIcon(option_left_icon, leftIconOption)
    }

    fun setRightTextOption(option: AppBarTextOption) {
        rightTextOption = option
        updateText(option_right_text, rightTextOption)
    }

    /**
     * Both title views stay hidden while the progress indicator shows.
     */
    fun showProgress() {
        showTitle(false)
        progress.visible(true)
    }

    fun hideProgress() {
        progress.visible(false)

        showTitle(true)
    }

    /**
     * When shown, exactly one title view is visible, chosen by the styleBig value from the last
     * setup.
     */
    private fun showTitle(show: Boolean) {
        if (show) {
            title.visible(!styleBig)
            big_title.visible(styleBig)
        } else {
            title.visible(false)
            big_title.visible(false)
        }
    }
}
