/*
 * Keeps a vertical stack of EditableField rows that together hold a list of values, each with an
 * optional secondary part. Group settings are stored here, pushed to existing rows by each setter
 * and applied by addNewItem to every later row. Every add or removal reruns updateItems, which
 * restyles the rows so the stack reads as one rounded block. The last remaining row is never
 * removed.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.welrinix.base.BaseCustomView
import com.welrinix.cards.R
import kotlinx.android.synthetic.main.view_editable_field_group.view.*
import org.jetbrains.anko.dip

class EditableFieldGroup(context: Context, attrs: AttributeSet) : BaseCustomView(context, attrs, R.layout.view_editable_field_group) {

    class Item(
            val text: String? = null,
            val secondary: String? = null
    )

    private val MAX_ITEMS = 5
    private val items = mutableListOf<EditableField>()

    private var hint: String = "Hint"
    private var type: EditableField.Type = EditableField.Type.FIRST_UPPERCASE
    private var autoComplete: Boolean = false
    private var secondarySelector: Array<Pair<String, Int>> = emptyArray()
    private var iconified: Boolean = false
    private var customTextChangedListener: ((EditableField, String) -> Unit)? = null
    private var autoRecognitionOfType: Map<String, String>? = null

    /**
     * Property initializers above run first, in declaration order, so the first row gets the
     * default hint and type and the group never starts empty.
     */
    init {
        addNewItem()
    }

    fun setCustomTextChangedListener(customTextChangedListener: (EditableField, String) -> Unit) {
        this.customTextChangedListener = customTextChangedListener
        items.forEach {
            it.setCustomTextChangedListener(customTextChangedListener)
        }
    }

    fun setAutoRecognitionOfType(autoRecognitionOfType: Map<String, String>) {
        this.autoRecognitionOfType = autoRecognitionOfType
        items.forEach {
            it.setAutoRecognitionOfType(autoRecognitionOfType)
        }
    }

    fun setIconified() {
        iconified = true
        items.forEach {
            it.setIconified(iconified)
        }
    }

    /**
     * Builds a row from the current group settings and appends it to both the list and lay_group,
     * which must stay in step, then restyles every row.
     */
    fun addNewItem(): EditableField {
        val field = EditableField(context, null)
        field.setCleanEnabled()
        field.setHintAndType(hint, type, autoComplete)
        field.setSecondarySelector(secondarySelector)
        field.setCleanAction(::cleanAction)
        field.setCleanAlwaysVisible(items.size > 0)
        field.setIconified(iconified)
        field.setAutoRecognitionOfType(autoRecognitionOfType)
        field.setCustomTextChangedListener(customTextChangedListener)

        items.add(field)
        lay_group.addView(field)

        (field.layoutParams as LinearLayout.LayoutParams).bottomMargin = context.dip(1)
        updateItems()
        return field
    }

    /**
     * With one row left nothing is removed, so the group always keeps a row.
     */
    private fun cleanAction(item: EditableField) {
        if (items.size > 1) {
            items.remove(item)
            lay_group.removeView(item)
        }
        checkAddButtonVisibility()
        updateItems()
    }

    fun setHintAndType(hint: String, type: EditableField.Type, autoComplete: Boolean = false) {
        this.hint = hint
        this.type = type
        this.autoComplete = autoComplete
        items.forEach {
            it.setHintAndType(hint, type, autoComplete)
        }
    }

    fun setSecondarySelector(secondarySelector: Array<Pair<String, Int>>) {
        this.secondarySelector = secondarySelector
        items.forEach {
            it.setSecondarySelector(secondarySelector)
        }
    }

    /**
     * A lone row is fully rounded. With several rows, the first is rounded on top, the last on the
     * bottom and the middle ones are rectangles, and only the first row hides its clean control.
     */
    private fun updateItems() {
        when (items.size) {
            0 -> {
            }
            1 -> {
                items[0].setCleanAlwaysVisible(false)
                items[0].setBackground(R.drawable.background_round6_dark)
            }
            else -> {
                items.forEach {
                    it.setCleanAlwaysVisible(true)
                }
                items[0].setCleanAlwaysVisible(false)
                items[0].setBackground(R.drawable.background_round6_dark_top)

                // With two rows the range 1..0 is empty, so only the top and bottom styles apply.
                // With four rows, indices 1 and 2 get the rectangle.
                for (i in 1..(items.size - 2)) {
                    items[i].setBackground(R.drawable.background_rect_dark)
                }
                items[items.size - 1].setBackground(R.drawable.background_round6_dark_bottom)
            }
        }

    }

    /**
     * Rows with null or empty text are dropped, so blank rows never appear in the result.
     */
    fun getItems(): List<Item> {
        return items
                .filter {
                    !it.text.isNullOrEmpty()
                }
                .map {
                    Item(it.text, it.secondary)
                }
    }

    /**
     * An empty list leaves the rows as they are. Otherwise all rows are replaced, and each one is
     * filled after addNewItem has applied the group settings.
     */
    fun setItems(data: List<Item>) {
        if (data.size > 0) {
            items.clear()
            lay_group.removeAllViews()

            data.forEach {
                val field = addNewItem()
                field.text = it.text
                field.secondary = it.secondary
            }
        }
    }

    /**
     * Resets to one blank row, since setItems ignores an empty list.
     */
    fun clear() {
        setItems(listOf(Item()))
    }

    private fun checkAddButtonVisibility() {
    }
}
