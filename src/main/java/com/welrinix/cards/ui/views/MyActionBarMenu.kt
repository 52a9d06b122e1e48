/*
 * Builds a dropdown menu card and a transparent touch-catching overlay inside a given FrameLayout,
 * anchored to its top-left or top-right corner. setup creates or reuses both views, then fills the
 * card with one row per option, with dividers between rows. showHide toggles between show and
 * hide. Showing zooms the card in and makes the overlay visible. Hiding zooms the card out and
 * hides the overlay. A touch on the overlay while the card is shown closes the menu.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.welrinix.base.hideAnimatedWithZoom
import com.welrinix.base.showAnimatedWithZoom
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

class MyActionBarMenu(
  val isLeft: Boolean,
  val backgroundColor: Int = Color.parseColor("#F7F7F7"),
  val wrap: Boolean = false) {

  /**
   * The left and right tags differ, so a left menu and a right menu can share one parent. initView
   * finds views by these tags to reuse those from an earlier setup on the same parent.
   */
  private val menuTag = "__my_action_bar_menu_${(if (isLeft) "left" else "right")}"
  private val closeTag = "__my_action_bar_menu_gesture_close_${(if (!isLeft) "right" else "left")}"

  var menuView: View? = null

  val isShown: Boolean
    get() = menuView?.isShown() ?: false

  var closeView: FrameLayout? = null

  /**
   * Call this before showHide or hide, which do nothing while menuView is null. Calling it again
   * on the same parent reuses the tagged views and replaces all rows.
   */
  fun setup(parent: FrameLayout, options: List<AppBarTextOption>) {
    initView(parent)

    val context = parent.context
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val layout  = menuView?.findViewById<LinearLayout>(R.id.lay_menu)
    layout?.removeAllViews()
    options.forEachIndexed { i, option ->
      val view = inflater.inflate(R.layout.my_menu_item, layout, false)

      val iconResource = option.iconResource
      if (iconResource != null) {
        view.findViewById<ImageView>(R.id.menu_icon).apply {
          visible(true)
          imageResource = iconResource
        }
      } else {
        view.findViewById<ImageView>(R.id.menu_icon).visible(false)
      }

      view.findViewById<TextView>(R.id.menu_text).text = option.text
      view.findViewById<TextView>(R.id.menu_text).textColor = option.textColor

      // The menu is hidden before the option's action runs.
      view.setOnClickListenerWithLogging {
        hide()
        option.onClick()
      }

      // With wrap the card width follows its content, and this 64dp end padding keeps the rows
      // from being tight.
      if (wrap) {
        view.setPadding(0, 0, context.dip(64), 0)
      }

      layout?.addView(view)

      // Dividers go only between rows, so three options give two dividers.
      if (i < options.size - 1) {
        layout?.addView(inflater.inflate(R.layout.my_menu_item_divider, layout, false))
      }
    }

    // A newly built or rebuilt menu always starts hidden.
    menuView?.visible(false)
  }

  private fun initView(parent: FrameLayout) {
    val existingMenuView = parent.findViewWithTag<View>(menuTag)
    val existingCloseView = parent.findViewWithTag<FrameLayout>(closeTag)
    // Views are reused only when both are found. If only one exists, a new pair is created and
    // added.
    if (existingMenuView != null && existingCloseView != null) {
      this.menuView = existingMenuView
      this.closeView = existingCloseView
      return
    }

    this.closeView = FrameLayout(parent.context).apply {
      tag = closeTag
      visible(false)
      setBackgroundColor(Color.parseColor("#00000000"))

      //Will only close when menu is shown and touch is outside the menu, not clicked on it
      setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(
          v: View,
          event: MotionEvent
        ): Boolean {
          // While the menu is hidden, this returns false, so touches pass through the overlay to
          // the views beneath it.
          if (this@MyActionBarMenu.menuView?.isShown != true) return false
          hide()
          return true
        }
      })
    }

    // The overlay is added before the card, so the card is drawn above it and its rows take
    // touches on it first.
    parent.addView(closeView)

    val context = parent.context
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    this.menuView = inflater
      .inflate(
        R.layout.my_menu,
        parent,
        false
      )

    (menuView as CardView).setCardBackgroundColor(backgroundColor)
    menuView?.tag = menuTag
    parent.addView(menuView)

    val params = menuView?.layoutParams as FrameLayout.LayoutParams

    if (wrap) {
      params.width = FrameLayout.LayoutParams.WRAP_CONTENT
    }

    if (isLeft) {
      params.leftMargin = context.dip(16)
      params.gravity = Gravity.TOP or Gravity.LEFT
    } else {
      params.rightMargin = context.dip(16)
      params.gravity = Gravity.TOP or Gravity.RIGHT
    }
    menuView?.layoutParams = params
  }

  /**
   * The zoom pivot is the card's left edge for a left menu and its right edge for a right menu.
   * Before measurement the width is 0, so 228dp is used instead, which is 456px at density 2.
   */
  private val pivotX: Float
    get() {
      if (isLeft) return 0F

      val width = menuView?.measuredWidth?.toFloat() ?: 0F
      return if (width < 1) menuView?.context?.dip(228)?.toFloat() ?: 0F else width
    }

  fun showHide() {
    menuView?.let {
      if (it.isShown) hide()
      else show()
    }
  }

  fun hide() {
    menuView?.hideAnimatedWithZoom(pivotX = pivotX)
    closeView?.visible(false)
  }

  private fun show() {
    menuView?.showAnimatedWithZoom(pivotX = pivotX)
    closeView?.visible(true)
  }
}
