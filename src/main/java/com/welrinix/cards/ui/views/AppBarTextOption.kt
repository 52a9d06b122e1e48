package com.welrinix.cards.ui.views

import android.graphics.Color

/**
 * PLEASE USE STRING.XML TO FILL TEXT AS PARAM. TEXT POSSIBLY CHANGING SHOULD BE LOCALIZED!
 */
class AppBarTextOption(
    val text: String,
    val onClick: () -> Unit = {},
    val iconResource: Int? = null,
    val textColor: Int = Color.BLACK
)
