/*
 * Copies the card's connection URL to the clipboard as plain text labelled "link" and shows a
 * short toast; a null card copies null text.
 */
package com.welrinix.cards.ui.screens.fullscreen

import android.content.ClipData
import android.content.Context
import android.widget.Toast
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import org.jetbrains.anko.clipboardManager

fun copyLink(context: Context, card: API_Card?) {
	val clip = ClipData.newPlainText("link", card?.connectionUrl)
	context.clipboardManager.setPrimaryClip(clip)
	val toast = Toast.makeText(context, R.string.auto_linkCopiedNotification, Toast.LENGTH_SHORT)
	toast.show()
}
