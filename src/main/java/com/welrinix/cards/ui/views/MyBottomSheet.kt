/*
 * Shows either a plain view or a fragment inside a bottom sheet dialog attached to the given
 * fragment's child fragment manager. show() picks the view first, then the fragment, and throws if
 * both are null. setOnDismissCallback() must be called before show(), because the callback is
 * passed in when the dialog is built.
 */
package com.welrinix.cards.ui.views

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welrinix.base.BaseFragment
import timber.log.Timber

class MyBottomSheet(
    val fragment: BaseFragment<*>,
    val contentView: View? = null,
    val contentFragment: BaseFragment<*>? = null,
    val crossClosable: Boolean = false,
){
    private var dialogFragment : BottomSheetDialogFragment? = null

    /**
     * Replaced by setOnDismissCallback(); a dialog already built keeps the lambda it was given.
     */
    private var onDismiss : () -> Unit = { Timber.w("Standard dismiss callback") }

    fun show() {
        when {
            contentView != null -> showView()
            contentFragment != null -> showFragment()
            else -> throw IllegalArgumentException("view or fragment must not be null")
        }
    }

    private fun showView(){
        assert(contentView != null)

        // A view cannot be shown on its own, so it is placed in a wrapper fragment as its root.
        val wrapper = HelpWrapperFragment()
        wrapper.root = contentView!!

        // Each show() builds a new dialog and overwrites the reference, so dismiss() acts only on
        // the latest one.
        dialogFragment = InnerBottomSheetFragment(
            fragment = wrapper,
            crossClosable = crossClosable,
            onDismiss = onDismiss
        )

        dialogFragment?.show(
            fragment.childFragmentManager,
            "bottom_sheet_dialog")
    }

    private fun showFragment(){
        assert(contentFragment != null)
        dialogFragment = InnerBottomSheetFragment(
            fragment = contentFragment!!,
            crossClosable = crossClosable,
            onDismiss = onDismiss
        )

        dialogFragment?.show(
            fragment.childFragmentManager,
            "bottom_sheet_dialog")
    }


    fun dismiss(){
        // Does nothing if show() was never called.
        dialogFragment?.dismiss()
    }


    fun setOnDismissCallback(onDismiss : () -> Unit){
        this.onDismiss = onDismiss
    }
}
