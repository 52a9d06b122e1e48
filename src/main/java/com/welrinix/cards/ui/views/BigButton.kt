/*
 * Compound button view that reads an icon, an icon padding and a label from its XML attributes
 * once, in the constructor. It inflates its own layout into itself and copies those values onto
 * the inner image and text views. Clicks are routed to an inner layout rather than to the frame.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.welrinix.cards.R

class BigButton : FrameLayout {

    private var icon: Drawable? = null
    private var iconPadding: Int? = null
    private var label: String? = null

    private var root: View

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.BigButton, 0, 0)

        try {
            // Attribute indices within R.styleable.BigButton: icon, icon padding, label
            icon = a.getDrawable(0)
            // A missing padding attribute resolves to 0 here, so iconPadding is never null
            // afterwards and the let below always applies it.
            iconPadding = a.getDimensionPixelSize(1, 0)
            label = a.getString(2)
        } finally {
            a.recycle()
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true the layout is added under this FrameLayout, and the
        // returned root is this view itself.
        root = inflater.inflate(R.layout.view_big_button, this, true)

        this.root.findViewById<ImageView>(R.id.image_icon).apply {
            setImageDrawable(icon)

            iconPadding?.let { setPadding(it, it, it, it) }
        }

        this.root.findViewById<TextView>(R.id.text_label).apply {
            text = label
        }
    }

    /**
     * The listener goes to the inner lay_button instead of the frame, so taps are handled by the
     * layout that fills the button.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<LinearLayout>(R.id.lay_button).setOnClickListener(l)
    }
}
