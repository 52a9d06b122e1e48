/*
 * Shows a numeric code with one character per digit box. Of the six boxes in the layout, the
 * fifth, the sixth and the spacer before them appear only when App.CODE_LENGTH is 6. setCode
 * renders a finished code left-padded with zeros, while codeChanged mirrors partial input box by
 * box. Both loop up to CODE_LENGTH, so CODE_LENGTH must not exceed six.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Button
import com.welrinix.base.BaseCustomView
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import timber.log.Timber

class MyConnectCode: BaseCustomView {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs, R.layout.my_connect_code)

    /**
     * Looked up on first use, after the base constructor has inflated the layout; index i holds
     * the box for digit i+1.
     */
    private val digits by lazy {
        arrayOf(
                findViewById<TextView>(R.id.digit1),
                findViewById<TextView>(R.id.digit2),
                findViewById<TextView>(R.id.digit3),
                findViewById<TextView>(R.id.digit4),
                findViewById<TextView>(R.id.digit5),
                findViewById<TextView>(R.id.digit6))
    }

    init {
        val isSixDigitCode = App.CODE_LENGTH == 6
        findViewById<Space>(R.id.digits_delimeter).visible(isSixDigitCode)
        findViewById<LinearLayout>(R.id.lay_for_digit5).visible(isSixDigitCode)
        findViewById<LinearLayout>(R.id.lay_for_digit6).visible(isSixDigitCode)
        // The hint starts hidden, but since it is INVISIBLE rather than GONE, its space stays
        // reserved in the layout.
        showIncorrectCode(false)
    }

    fun setCode(_code: String) {
        // Clearing every box first means an empty code leaves all boxes blank.
        digits.forEach { it.text = "" }
        if(_code.isNotEmpty()) {
            var code = _code
            // pad with leading zeros up to the full code length
            while(code.length < App.CODE_LENGTH) code = "0" + code
            // With CODE_LENGTH 4, "42" becomes "0042" and the boxes show 0, 0, 4, 2; a code longer
            // than CODE_LENGTH shows only its first CODE_LENGTH characters.
            for (i in 0..(App.CODE_LENGTH - 1)) {
                    if (i <= code.length) { digits[i].text = code[i].toString() }
            }
        }
        showIncorrectCode(false)
    }

    // ================================================================================
    // Incorrect Code Hint
    // ================================================================================
    fun showIncorrectCode(show: Boolean) {
        findViewById<TextView>(R.id.hint_wrong_code).visibility = if(show) View.VISIBLE else View.INVISIBLE
    }
    private fun setNumpadValue(num: View?, digit: Int) {
        val button: Button = num as Button
        button.text = digit.toString()
    }

    fun codeChanged(code: String) {

        Timber.d("code: $code")
        // The hint is hidden only while input is partial; an empty or full-length code leaves it
        // as it was.
        if(code.length > 0 && code.length < App.CODE_LENGTH) {
            findViewById<TextView>(R.id.hint_wrong_code).visible(false)
        }

        // Unlike setCode there is no zero padding: box i shows code[i], or is cleared when the
        // code is shorter, so "42" fills only the first two boxes.
        for (i in 0..(App.CODE_LENGTH - 1)) {
            fillDigit(arrayOf(
                    findViewById<TextView>(R.id.digit1),
                    findViewById<TextView>(R.id.digit2),
                    findViewById<TextView>(R.id.digit3),
                    findViewById<TextView>(R.id.digit4),
                    findViewById<TextView>(R.id.digit5),
                    findViewById<TextView>(R.id.digit6))[i], code, i)
        }
    }

    private fun fillDigit(digit: TextView, code: String, pos: Int) {
        if(code.length > pos) {
            digit.text = code[pos].toString()
        } else {
            digit.text = ""
        }
    }
}
