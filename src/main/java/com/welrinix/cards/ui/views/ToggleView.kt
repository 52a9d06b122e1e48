/*
 * A two-option toggle built from the view_toggle layout. select(idx) hides every indicator and
 * recolours every label, then shows and highlights only the chosen option. A tap goes through
 * onButtonClick, which selects the option, calls the select listener and, for the first option
 * only, updates a click counter kept in 5-second slots. The colour fields are read only inside
 * select, so new colours show on the next selection. The constructor selects option 0 before it
 * attaches the click listeners.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.welrinix.base.BaseCustomView
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import java.util.HashMap

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

import timber.log.Timber

class ToggleView(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs, R.layout.view_toggle) {

    // views
    private val buttons: Array<FrameLayout> = arrayOf(
        findViewById(R.id.option1_button),
        findViewById(R.id.option2_button)
    )
    private val indicators: Array<View> = arrayOf(
        findViewById(R.id.option1_indicator),
        findViewById(R.id.option2_indicator)
    )
    private val labels: Array<TextView> = arrayOf(
        findViewById(R.id.option1),
        findViewById(R.id.option2)
    )

    // listeners
    private var fastClicksEvent: () -> Unit = {}
    /**
     * Keys are 5-second slot numbers; values are first-option taps counted in that slot.
     */
    private val fastClickingMap: HashMap<Int, Int> = HashMap()
    /**
     * -1 means no tap recorded yet; a real slot number from the current clock is never negative.
     */
    private var fastLastIdx: Int = -1
    private var onSelectListener: (Int) -> Unit = {}

    // customizing
    private var COLOR_NORMAL = resources.getColor(R.color.RD_white)
    private var COLOR_SELECTED = resources.getColor(R.color.RD_black)

    init {
        val layout = this.findViewById<LinearLayout>(R.id.root)
        layout.background = null
        // The first option starts selected, using the default colours.
        select(0)

        for ((i, button) in buttons.withIndex()) {
            button.setOnClickListenerWithLogging { onButtonClick(i) }
        }
    }

    fun setCustomColors(normal: Int, selected: Int) {
        COLOR_NORMAL = normal
        COLOR_SELECTED = selected
    }

    fun setCustomFontSize(sizeInSP: Float) {
        for (title in labels) {
            title.textSize = sizeInSP
        }
    }

    fun setCustomBackground(selected: Int) {
        for (indicator in indicators) {
            indicator.backgroundResource = selected
        }
    }

    fun select(idx: Int) {
        if (idx >= buttons.size) return

        for (indicator in indicators) {
            indicator.visibility = View.INVISIBLE
        }
        for (label in labels) {
            label.textColor = COLOR_NORMAL
        }

        indicators[idx].visibility = View.VISIBLE
        labels[idx].textColor = COLOR_SELECTED
    }

    internal fun onButtonClick(idx: Int) {
        select(idx)
        onSelectListener(idx)
        if (idx == 0) registerFastClick()
    }

    // counts clicks on the first option within the same 5-second slot
    private fun registerFastClick() {
        // Example: 12,345,678 ms gives 12,345 s, and 12,345 / 5 gives slot 2469.
        val secondsDiv5: Int = (System.currentTimeMillis() / 1000 / 5).toInt()

        var count: Int = fastClickingMap[secondsDiv5] ?: 0
        // Any earlier value stored for this slot is ignored unless the previous tap was in the
        // same slot, so a slot count restarts after a tap in another slot.
        if (secondsDiv5 != fastLastIdx) count = 0

        count++
        fastClickingMap[secondsDiv5] = count

        // The 21st tap in one slot fires the event, and so does every later tap in that slot.
        if (count > 20) {
            Timber.d("Fast clicker!")
            Toast.makeText(App.context, "Fast clicker!", Toast.LENGTH_SHORT).show()
            fastClicksEvent.invoke()
        }

        fastLastIdx = secondsDiv5
    }

    fun setOnSelectListener(listener: (Int) -> Unit) {
        onSelectListener = listener
    }

    fun setOptions(o1: String, o2: String) {
        // Looks the labels up by id again; these are the same views as labels[0] and labels[1].
        findViewById<TextView>(R.id.option1).text = o1
        findViewById<TextView>(R.id.option2).text = o2
    }

    fun set20FastClicksEvent(action: () -> Unit) {
        fastClicksEvent = action
    }

    fun setOptionEnabled(idx: Int, enabled: Boolean) {
        buttons[idx].visible(enabled)
    }
}
