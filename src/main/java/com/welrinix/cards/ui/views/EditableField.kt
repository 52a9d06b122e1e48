/*
 * A compound Android input view: a Material text field plus a secondary label or icon chosen from
 * a list, a clear button and an optional tap overlay. Every edit passes through one TextWatcher,
 * which truncates to the length limit, may switch the secondary value when the text contains a
 * pattern key, calls the custom listener and then updates the clear button. Setting secondary
 * recases the label, shows either the label or a matching icon, and re-sets the content so that
 * the watcher runs again. Configure the selector list before setIconified, because the icon lookup
 * searches that list.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.welrinix.base.BaseCustomView
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import org.jetbrains.anko.selector
import java.util.Locale

class EditableField(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs, R.layout.view_editable_field) {

    /**
     * Null means no limit; the limit is applied only by the watcher, so text already present is
     * cut on the next edit.
     */
    private var maxLength : Int? = null
    /**
     * Pairs of label and drawable resource; the first entry is the default, and the icon lookup
     * takes the first label with a matching prefix.
     */
    private var secondary_selector: Array<Pair<String, Int>> = emptyArray()
    private var cleanAction: (EditableField) -> Unit = {}
    private var customTextChangedListener : ((EditableField,String,) -> Unit)?= null
    /**
     * Still false when init reads it, so the clear button starts hidden.
     */
    private var cleanAlwaysVisible : Boolean = false
    private var iconified : Boolean = false
    /**
     * Until setCleanEnabled is called, the watcher never changes the clear button's visibility.
     */
    private var clean_enabled : Boolean = false
    /**
     * Keys are substrings searched in the typed text; the value of a matching key becomes the
     * secondary value.
     */
    private var mapPatternToSecondary : Map<String, String>? = null


    init {
        findViewById<ImageView>(R.id.icon).visible(false)
        findViewById<ImageView>(R.id.clean).visible(cleanAlwaysVisible)
        findViewById<TextView>(R.id.secondary_content).visible(false)
        findViewById<TextView>(R.id.secondary_content).setOnClickListenerWithLogging {
            selectSecondary()
        }
        findViewById<ImageView>(R.id.icon).setOnClickListenerWithLogging {
            selectSecondary()
        }
        findViewById<View>(R.id.content_clickable_area).visible(false)
        findViewById<TextInputEditText>(R.id.content).addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(e: Editable?) {
                // Truncation calls setText, which runs this watcher again with the shortened text;
                // the check below then stops the rest of this call while the text it was given is
                // longer than the limit.
                testMaxLength(e)
                if ((e?.length ?: 0) > (maxLength ?: Int.MAX_VALUE)) return
                watchOnPatternForSecondary(e.toString())
                customTextChangedListener?.invoke(this@EditableField, e.toString())
                if(!clean_enabled) return
                val s =  e?.toString() ?: ""
                // When the button is always visible it stays shown; otherwise it is shown only
                // while the text is non-empty.
                if(cleanAlwaysVisible) {
                    findViewById<ImageView>(R.id.clean).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.clean).visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            private fun watchOnPatternForSecondary(s: String) {
                if (mapPatternToSecondary == null) return
                for (maps in mapPatternToSecondary!!.entries) {
                    val key = maps.key
                    val value = maps.value
                    // The getter reads the recased displayed text, so the compare ignores case.
                    // Assigning secondary re-sets the content, and this watcher runs again inside
                    // itself, where the value then matches.
                    if (s.contains(key) && !value.equals(secondary, true)) {
                        secondary = value
                    }
                }
            }

            // Cuts the text to its first m characters and puts the cursor at the end; with m = 4,
            // "abcdef" becomes "abcd" with the selection at 4.
            private fun testMaxLength(e: Editable?) {
                val m = maxLength ?: return
                val s =  e?.toString() ?: ""
                if (s.length > m) {
                    findViewById<TextInputEditText>(R.id.content).setText(s.substring(0, m))
                    findViewById<TextInputEditText>(R.id.content)
                        .setSelection(m)
                }
            }
        })
        // Clearing passes empty text through the watcher.
        findViewById<TextInputEditText>(R.id.content).text?.clear()
        // The text is cleared before the callback runs, so the callback sees an empty field.
        findViewById<ImageView>(R.id.clean).setOnClickListenerWithLogging {
            findViewById<TextInputEditText>(R.id.content).text?.clear()
            cleanAction(this)
        }
    }

    fun getField() = findViewById<TextInputEditText>(R.id.content)

    /**
     * Setting null writes an empty string.
     */
    var text : String?
        get() = findViewById<TextInputEditText>(R.id.content).text.toString()
        set(value) {
            findViewById<TextInputEditText>(R.id.content).setText(value ?: "")
        }

    /**
     * The getter returns the recased label text, not the raw value that was assigned.
     */
    var secondary : String?
        get() = findViewById<TextView>(R.id.secondary_content).text.toString()
        set(value) {
            // First letter upper case, the rest lower case
            val v = value?.let {
                // Example: "eMAIL" gives 'E' + "email".substring(1), which is "Email".
                if (it.isEmpty()) it else it[0].uppercaseChar() + it.lowercase(Locale.getDefault()).substring(1)
            } ?: ""

            // The "@" symbol is shown only for the two names compared here, ignoring case.
            if (value.equals("Instagram", true) || value.equals("Telegram", true)) findViewById<TextView>(R.id.symbol_at).visible(true)
            else findViewById<TextView>(R.id.symbol_at).visible(false)

            findViewById<TextView>(R.id.secondary_content).text = v
            // In iconified mode the icon of the first selector label that starts with the value,
            // ignoring case, is shown in place of the label; "tel" would match a "Telegram" entry,
            // and with no match setIcon(null) hides the icon.
            if(iconified && value != null) {
                val match = secondary_selector.firstOrNull{it.first.startsWith(value, true)}
                val icon = match?.second
                setIcon(icon)
                findViewById<TextView>(R.id.secondary_content).visible(false)
            } else {
                findViewById<TextView>(R.id.secondary_content).visible(true)
                setIcon(null)
            }

            // Re-setting the same text triggers the watcher, so pattern matching, the listener and
            // the clear button react to the new secondary value.
            findViewById<TextInputEditText>(R.id.content).setText(findViewById<TextInputEditText>(R.id.content).text)
        }

    /**
     * Passing null turns off the pattern switching.
     */
    fun setAutoRecognitionOfType(mapPatternToSecondary: Map<String, String>?) {
        this.mapPatternToSecondary = mapPatternToSecondary
    }

    fun setError(error: String?) {
        findViewById<TextInputEditText>(R.id.content).error = error
    }

    fun setCustomTextChangedListener(listener: ((EditableField, String,) -> Unit)?) {
        this.customTextChangedListener = listener;
    }

    /**
     * Shows the overlay area, whose clicks run the action in place of normal typing focus.
     */
    fun setCustomInputMethod(action: () -> Unit) {
        findViewById<View>(R.id.content_clickable_area).visible(true)
        findViewById<View>(R.id.content_clickable_area).setOnClickListenerWithLogging {
            action();
        }
    }

    private fun selectSecondary() {
        // Choosing entry i in the dialog assigns that entry's label through the secondary setter.
        activity.selector(items = secondary_selector.map { it.first }) { _, i -> secondary = secondary_selector[i].first }
    }

    /**
     * Reassigning the current label reruns the setter, which switches between label and icon
     * display.
     */
    fun setIconified(set: Boolean) {
        this.iconified = set
        secondary = findViewById<TextView>(R.id.secondary_content).text.toString()
    }

    /**
     * Null hides the icon; otherwise the resource is set and the icon is shown.
     */
    fun setIcon(res: Int?) {
        res ?: run {
            findViewById<ImageView>(R.id.icon).visible(false)
            return
        }

        findViewById<ImageView>(R.id.icon).setImageResource(res)
        findViewById<ImageView>(R.id.icon).visible(true)
    }

    fun setCleanEnabled() {
        clean_enabled = true
    }

    /**
     * A non-empty list makes its first label the secondary value, then shows the label even if the
     * iconified setter had just hidden it.
     */
    fun setSecondarySelector(list: Array<Pair<String, Int>>) {
        this.secondary_selector = list
        if (list.size > 0) {
            secondary = list.first().first
            findViewById<TextView>(R.id.secondary_content).visible(true)
        } else {
            findViewById<TextView>(R.id.secondary_content).visible(false)
        }
    }

    /**
     * Each Type maps to input type flags; the text types combine a capitalisation or variation
     * flag with TYPE_CLASS_TEXT.
     */
    private fun setType(type: Type, autoComplete: Boolean = false) {
        findViewById<TextInputEditText>(R.id.content).inputType = when (type) {
            Type.EVERY_UPPERCASE -> InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_CLASS_TEXT
            Type.FIRST_UPPERCASE -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
            Type.EMAIL -> InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
            Type.PHONE -> InputType.TYPE_CLASS_PHONE
            Type.NUMBER_GENERIC -> InputType.TYPE_CLASS_NUMBER
            Type.MULTILINE -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            Type.WEBSITE -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
            Type.SOCIAL -> InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Sets the floating hint on the layout, while setHintContent sets the hint on the edit text
     * itself.
     */
    fun setHintOnly(hint: String) {
        findViewById<TextInputLayout>(R.id.lay_content).hint = hint
    }

    fun setHintContent(hint: String) {
        findViewById<TextInputEditText>(R.id.content).hint = hint
    }

    fun setHintAndType(hint: String, type: Type, autoComplete: Boolean = false) {
        findViewById<TextInputLayout>(R.id.lay_content).hint = hint
        setType(type, autoComplete)
    }

    /**
     * Takes effect from the next edit.
     */
    fun setMaxLength(maxLength: Int) {
        this.maxLength = maxLength
    }

    fun setMultiline(minLines: Int = 5) {
        findViewById<TextInputEditText>(R.id.content).isSingleLine = false
        findViewById<TextInputEditText>(R.id.content).minLines = minLines
        findViewById<TextInputEditText>(R.id.content).gravity = Gravity.TOP
    }

    fun setCleanAction(cleanAction: (EditableField) -> Unit) {
        this.cleanAction = cleanAction
    }

    /**
     * When turned off, visibility follows whether the field currently holds text.
     */
    fun setCleanAlwaysVisible(cleanAlwaysVisible : Boolean) {
        this.cleanAlwaysVisible = cleanAlwaysVisible
        if(cleanAlwaysVisible){
            findViewById<ImageView>(R.id.clean).visible(true)
        } else {
            findViewById<ImageView>(R.id.clean).visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

    }

    fun setHintColor(color : Int) {
        findViewById<TextInputEditText>(R.id.content).setHintTextColor(color)
    }
    fun setTextColor(color : Int) {
        findViewById<TextInputEditText>(R.id.content).setTextColor(color)
    }

    /**
     * Only the edit text is disabled; the icon, label and clear button keep their click handlers.
     */
    fun disable() {
        findViewById<TextInputEditText>(R.id.content).isEnabled = false
    }

    fun setBackground(res : Int) {

    }

    enum class Type {
        EVERY_UPPERCASE,
        FIRST_UPPERCASE,
        EMAIL,
        PHONE,
        NUMBER_GENERIC,
        WEBSITE,
        SOCIAL,
        MULTILINE
    }
}
