/*
 * Click listener that writes 2 into the shared sorting reference, then reapplies the sorting.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.View

import kotlin.jvm.internal.Ref

internal class ShowFiltersSort2Listener (private val sortingBy: Ref.IntRef, private val updateSorting: ShowFiltersUpdateSorting): View.OnClickListener {
        override fun onClick(view: View?) { sortingBy.element = 2; updateSorting.invoke() }
    }
