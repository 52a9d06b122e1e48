/*
 * A single shared click listener whose onClick does nothing.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.view.View

object NoOpClickListener : View.OnClickListener {

    override fun onClick(view: View?) {

    }
}
