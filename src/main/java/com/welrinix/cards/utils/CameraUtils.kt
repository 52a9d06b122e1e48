package com.welrinix.cards.utils

import android.graphics.Point
import androidx.appcompat.app.AppCompatActivity
import com.welrinix.base.screenSize

fun AppCompatActivity.cameraPreview(): Point {
    // camera sensor is rotated by 90 degrees, so width and height are swapped
    val screenSize = screenSize()
    // A 1080x1920 screen gives a preview of Point(1920, 1080).
    return Point(screenSize.y, screenSize.x)
}
