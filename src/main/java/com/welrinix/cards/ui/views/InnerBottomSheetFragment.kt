package com.welrinix.cards.ui.views

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import org.jetbrains.anko.dip

/**
 * The bottom sheet dialog of MyBottomSheet: it shows the given fragment as its content, with a
 * close cross in the top right corner when crossClosable, and calls onDismiss when it goes away.
 */
class InnerBottomSheetFragment(
    val fragment: BaseFragment<*>? = null,
    val crossClosable: Boolean = false,
    onDismiss: () -> Unit = {}
) : BottomSheetDialogFragment() {

    private val dismissAction = onDismiss

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the system (a rotation, a restored process): the content's callbacks are
        // gone, so the sheet closes.
        if (fragment == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = FrameLayout(context)
        root.addView(FrameLayout(context).apply { id = R.id.inner_bottom_sheet_content })
        if (crossClosable) {
            val cross = ImageView(context)
            cross.setImageResource(R.drawable.ic_appbar_option_close)
            cross.setPadding(context.dip(10), context.dip(10), context.dip(10), context.dip(10))
            cross.setOnClickListenerWithLogging { dismiss() }
            root.addView(cross, FrameLayout.LayoutParams(context.dip(44), context.dip(44), Gravity.TOP or Gravity.END))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment = fragment ?: return
        // The content closes by dismissing this sheet, not by navigating up.
        fragment.setCloseAction { dismiss() }
        if (childFragmentManager.findFragmentById(R.id.inner_bottom_sheet_content) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.inner_bottom_sheet_content, fragment)
                .commitNow()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissAction()
    }
}
