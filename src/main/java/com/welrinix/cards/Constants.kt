/*
 * Holds app-wide debug and deferred-UI switches and card recognition login values.
 */
package com.welrinix.cards

val VAL_DEBUG_VERION = false

val VAL_SHOW_DEFERRED_UI = false


val VAL_CARD_RECOGNITION_USER = "recognition@vendor.example"

val VAL_CARD_RECOGNITION_PASSWORD = "YOUR_CARD_RECOGNITION_PASSWORD"
