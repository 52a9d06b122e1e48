/*
 * Holds an image path with an optional rotation that defaults to null.
 */
package com.welrinix.cards.ui.screens.cards.addedit

class ImageData(val path: String, val rotation: Int? = null)
