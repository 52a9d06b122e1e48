/*
 * Builds and shows a Material bottom sheet with one row per option. Each row's label comes from a
 * string resource id, and tapping a row closes the sheet and then runs that option's action.
 * create() inflates the layout, adds the rows, records each row's label view and shows the dialog.
 * setTextColor depends on those recorded views, so it only works after create() has run with a
 * non-empty options array.
 */
package com.welrinix.cards.ui.views.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import timber.log.Timber

/**
 * Each pair holds a string resource id for the row label, then the action to run when that row is
 * tapped.
 */
class MyBottomDialog(
    val context: Context,
    val options: Array<Pair<Int, ()->Unit>>
) {
    /**
     * Holds the label views in the same order as options, so options[2] is styled through
     * items[2]; it stays empty until create() runs.
     */
    private val items = ArrayList<TextView>()

    fun create() : MyBottomDialog {
        // With no options, no dialog is built or shown, and items stays empty, so any later
        // setTextColor call fails its bounds check.
        if (options.isEmpty()) {
            Timber.e("Options size is ZERO")
            Toast.makeText(context, R.string.deprecated_general_error_see_logs, Toast.LENGTH_SHORT).show()

            return this
        }

        // prepare dialog
        val dialog = BottomSheetDialog(context)

        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.bottom_dialog, null)


        // add options
        options.forEach {
            val (label, execute) = it

            val item = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.bottom_dialog_item, view.findViewById<LinearLayout>(R.id.root), false)

            val tv = item.findViewById<TextView>(R.id.label)
            tv.text = context.getString(label)

            item.setOnClickListenerWithLogging {
                run {
                    // The sheet is closed before the action runs, so whatever the action opens
                    // appears without the sheet still on screen.
                    dialog.dismiss()
                    execute()
                }
            }

            items.add(item.findViewById(R.id.label))
            view.findViewById<LinearLayout>(R.id.root).addView(item)
        }

        dialog.setContentView(view)

        // show dialog
        dialog.show()

        return this
    }

    fun setTextColor(pos: Int, @ColorInt color: Int) {
        // An index equal to or past the row count is logged and a toast is shown instead of
        // throwing; this includes any call made before create().
        if (pos >= items.size) {
            Timber.e("pos >= items.size")
            Toast.makeText(context, R.string.deprecated_general_error_see_logs, Toast.LENGTH_SHORT).show()

            return
        }

        items[pos].setTextColor(color)
    }
}
