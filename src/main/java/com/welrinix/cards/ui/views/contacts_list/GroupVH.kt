/*
 * Binds a contact group header. It sets the header's title, shows or hides its checkbox and
 * highlight from an optional selection flag, and rotates the expand button when the group opens or
 * closes.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import org.jetbrains.anko.backgroundColor

class GroupVH (val view: View): GroupViewHolder(view) {
        private val ROTATION_DURATION: Long = 300

        fun bind(title: String, selection: Boolean?) {
            view.findViewById<TextView>(R.id.title).text = title
            val color = App.context.resources.getColor(R.color.RD_super_light_gray);val colorSelected = App.context.resources.getColor(R.color.RD_group_selected)
            // A null selection hides the checkbox and keeps the plain background. True or false
            // shows the checkbox with the matching icon, and true also switches to the selected
            // background.
            if (selection == null) {
                view.findViewById<ImageView>(R.id.group_checkbox).visible(false)
                view.backgroundColor = color
            } else {
                view.findViewById<ImageView>(R.id.group_checkbox).visible(true)
                view.findViewById<ImageView>(R.id.group_checkbox).setImageResource(if (selection) R.drawable.rd_ic_contact_selected else R.drawable.rd_ic_contact_unselected)
                view.backgroundColor = if (selection) colorSelected else color
            }
        }


        /**
         * The arrow turns to 0 degrees when expanded and to 180 when collapsed, animated over
         * ROTATION_DURATION milliseconds.
         */
        override fun expand() = rotate(0f).also { super.expand() }
        override fun collapse() = rotate(180f).also { super.collapse() }
        private fun rotate(angle: Float) {
            view.findViewById<ImageView>(R.id.button_expand_collapse).apply {
                animate().rotation(angle).duration = ROTATION_DURATION
                animate().start()
            }
        }
    }
