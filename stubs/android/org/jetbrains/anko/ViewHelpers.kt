// Stand-in for Anko (org.jetbrains.anko:anko-commons), not the real library.
// Setter functions for resource ids (kept apart from ViewProperties.kt, whose property setters
// have the same JVM signatures).
package org.jetbrains.anko

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

fun TextView.setTextResource(textResource: Int) = setText(textResource)

/** Accepts a plain color or a color state list (selector) resource. */
fun TextView.setTextColorResource(colorResource: Int) =
    setTextColor(ContextCompat.getColorStateList(context, colorResource))

fun View.setBackgroundColorResource(colorResource: Int) =
    setBackgroundColor(ContextCompat.getColor(context, colorResource))
