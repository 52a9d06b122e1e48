/*
 * Child row holder for the expandable list that records selection-mode state.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.View

import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

class ChildVH(override val view: View) : ChildViewHolder(view), NamesVH {

    override var viewInSelectionMode: Boolean = false

}
