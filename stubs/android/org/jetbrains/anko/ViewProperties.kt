// Stand-in for Anko (org.jetbrains.anko:anko-sdk27), not the real library.
// View extension properties that set the matching platform property. Write-only values (resource
// ids) have no getter, as there is nothing to read back; the others read the view's state.
package org.jetbrains.anko

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

private fun noGetter(name: String): Nothing =
    throw UnsupportedOperationException("Property $name has no getter")

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: noGetter("backgroundColor")
    set(value) = setBackgroundColor(value)

var View.backgroundResource: Int
    get() = noGetter("backgroundResource")
    set(value) = setBackgroundResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Accepts a plain color or a color state list (selector) resource. */
var TextView.textColorResource: Int
    get() = noGetter("textColorResource")
    set(value) = setTextColor(ContextCompat.getColorStateList(context, value))

var TextView.textResource: Int
    get() = noGetter("textResource")
    set(value) = setText(value)

var TextView.linkTextColor: Int
    get() = linkTextColors.defaultColor
    set(value) = setLinkTextColor(value)

var ImageView.imageResource: Int
    get() = noGetter("imageResource")
    set(value) = setImageResource(value)

var ImageView.imageBitmap: Bitmap?
    get() = (drawable as? BitmapDrawable)?.bitmap
    set(value) = setImageBitmap(value)
