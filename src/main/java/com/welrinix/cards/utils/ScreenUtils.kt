package com.welrinix.cards.utils

import android.content.res.Resources
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity

/**
 * Screen width in pixels (the current orientation).
 */
fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

/**
 * Screen height in pixels, without the system bars.
 */
val screenHeight: Int
    get() = Resources.getSystem().displayMetrics.heightPixels

/**
 * Full display height in pixels, including the status and navigation bars.
 */
@Suppress("DEPRECATION")
fun AppCompatActivity.getRealHeight(): Int {
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getRealMetrics(metrics)
    return metrics.heightPixels
}
