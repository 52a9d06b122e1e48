/*
 * Builds a segmented toggle of two or three buttons in which the selected button is marked by
 * being disabled. setup labels the buttons and hides the centre one when no third option is given.
 * It also wires each button to mark itself selected and then run its option's onClick, and finally
 * selects the initial index. option3 is kept so that set can map index 1 to the centre or the
 * right button. styleScanner only swaps drawables and text colours, so it does not depend on the
 * order of calls relative to setup.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.welrinix.base.BaseCustomView
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource

class MyToggleView: BaseCustomView {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs, R.layout.my_toggle_view)

    /**
     * Null means two-option mode; set reads this field, so setup must run before set is relied on.
     */
    var option3: ToggleOption? = null

    fun setup(option1:ToggleOption, option2: ToggleOption, option3: ToggleOption?=null, selectedIdx: Int=0) {
        this.option3 = option3

        if(option3 != null) {
            findViewById<FrameLayout>(R.id.button_center_lay).visible(true)
            findViewById<Button>(R.id.button_left).text = option1.text
            findViewById<Button>(R.id.button_center).text = option2.text
            findViewById<Button>(R.id.button_right).text = option3.text

            // click runs before the option callback, so the new selection is already shown when
            // onClick runs. A disabled button receives no clicks, so tapping the current choice
            // again never re-fires its onClick.
            findViewById<Button>(R.id.button_left).setOnClickListenerWithLogging{
                click(findViewById(R.id.button_left))
                option1.onClick()
            }
            findViewById<Button>(R.id.button_center).setOnClickListenerWithLogging{
                click(findViewById(R.id.button_center))
                option2.onClick()
            }
            findViewById<Button>(R.id.button_right).setOnClickListenerWithLogging{
                click(findViewById(R.id.button_right))
                option3.onClick()
            }
        } else {
            // In two-option mode the second option goes on the right button; the hidden centre
            // button gets no new text or listener.
            findViewById<FrameLayout>(R.id.button_center_lay).visible(false)
            findViewById<Button>(R.id.button_left).text = option1.text
            findViewById<Button>(R.id.button_right).text = option2.text

            findViewById<Button>(R.id.button_left).setOnClickListenerWithLogging{
                click(findViewById(R.id.button_left))
                option1.onClick()
            }
            findViewById<Button>(R.id.button_right).setOnClickListenerWithLogging{
                click(findViewById(R.id.button_right))
                option2.onClick()
            }
        }

        set(selectedIdx)
    }

    fun styleScanner() {
        findViewById<Button>(R.id.button_left).backgroundResource = R.drawable.rd_selector_filter_button_background_left_scanner
        findViewById<Button>(R.id.button_center).backgroundResource = R.drawable.rd_selector_filter_button_background_center_scanner
        findViewById<Button>(R.id.button_right).backgroundResource = R.drawable.rd_selector_filter_button_background_right_scanner
        findViewById<Button>(R.id.button_left).setTextColor(resources.getColorStateList(R.drawable.rd_selector_filter_button_text_color_scanner))
        findViewById<Button>(R.id.button_center).setTextColor(resources.getColorStateList(R.drawable.rd_selector_filter_button_text_color_scanner))
        findViewById<Button>(R.id.button_right).setTextColor(resources.getColorStateList(R.drawable.rd_selector_filter_button_text_color_scanner))
    }

    /**
     * Changes only the visual state and never calls any onClick. With two options, indexes 1 and 2
     * both select the right button; with three, 1 selects the centre. Any other value throws.
     */
    fun set(selectedIdx: Int) {
        when(selectedIdx) {
            0 -> click(findViewById<Button>(R.id.button_left))
            1 -> click(if(option3 == null) findViewById<Button>(R.id.button_right) else findViewById<Button>(R.id.button_center))
            2 -> click(findViewById<Button>(R.id.button_right))
            else -> throw IllegalArgumentException("selectedIdx must be in [0..2]")
        }
    }

    /**
     * Re-enabling all three before disabling the target leaves exactly one disabled button, which
     * clears the previous selection.
     */
    private fun click(button: View) {
        listOf<Button>(
                findViewById<Button>(R.id.button_left),
                findViewById<Button>(R.id.button_center),
                findViewById<Button>(R.id.button_right)
        ).forEach { it.isEnabled = true }

        button.isEnabled = false
    }
}
