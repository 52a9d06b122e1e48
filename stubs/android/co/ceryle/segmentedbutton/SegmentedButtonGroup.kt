// Stand-in for SegmentedButton (co.ceryle.segmentedbutton), not the real library.
// A horizontal LinearLayout whose child views (declared in the layout) are the segments. Exactly
// one segment is selected (View.isSelected, for selector drawables) and drawn with a tinted
// background; tapping a segment selects it and reports its index to the OnClickedButtonListener.
// setPosition selects a segment from code without calling the listener.
package co.ceryle.segmentedbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout

class SegmentedButtonGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnClickedButtonListener {
        fun onClickedButton(position: Int)
    }

    private var listener: OnClickedButtonListener? = null
    private var position = 0
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val value = TypedValue()
        color = if (context.theme.resolveAttribute(android.R.attr.colorControlHighlight, value, true)) {
            value.data
        } else {
            0x33000000
        }
    }

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun setOnClickedButtonListener(listener: OnClickedButtonListener) {
        this.listener = listener
    }

    /** Selection changes are not animated. */
    @Suppress("UNUSED_PARAMETER")
    fun setPosition(position: Int, animated: Boolean) {
        if (position < 0 || position >= childCount) return
        this.position = position
        updateSelection()
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener {
            val index = indexOfChild(child)
            setPosition(index, true)
            listener?.onClickedButton(index)
        }
        updateSelection()
    }

    private fun updateSelection() {
        for (i in 0 until childCount) getChildAt(i).isSelected = i == position
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (position < childCount) {
            val selected = getChildAt(position)
            canvas.drawRect(
                selected.left.toFloat(), selected.top.toFloat(),
                selected.right.toFloat(), selected.bottom.toFloat(), selectionPaint
            )
        }
        super.dispatchDraw(canvas)
    }
}
