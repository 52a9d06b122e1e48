// Stand-in for Anko (org.jetbrains.anko:anko-commons), not the real library.
// Unit conversions from the display metrics: dip and sp to pixels, and pixels back to sp.
package org.jetbrains.anko

import android.content.Context
import android.view.View

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

@Suppress("DEPRECATION")
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()

@Suppress("DEPRECATION")
fun Context.px2sp(px: Int): Float = px.toFloat() / resources.displayMetrics.scaledDensity
