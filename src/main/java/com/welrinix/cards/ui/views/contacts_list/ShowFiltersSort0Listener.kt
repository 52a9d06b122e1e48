/*
 * Click listener that writes 0 into the shared sorting reference, then reapplies the sorting.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.View

import kotlin.jvm.internal.Ref

internal class ShowFiltersSort0Listener (private val sortingBy: Ref.IntRef, private val updateSorting: ShowFiltersUpdateSorting): View.OnClickListener {
        override fun onClick(view: View?) { sortingBy.element = 0; updateSorting.invoke() }
    }
