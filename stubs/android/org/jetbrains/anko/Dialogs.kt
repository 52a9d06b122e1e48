// Stand-in for Anko (org.jetbrains.anko:anko-commons), not the real library.
// Dialog helpers: alert { } fills an AndroidAlertBuilder (a real android.app.AlertDialog), the
// yes/no/ok extensions add the matching platform-labelled buttons, and selector shows a real
// list dialog whose click reports the chosen index.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply(init)

@Suppress("DEPRECATION")
fun <D : DialogInterface> AlertBuilder<D>.yesButton(handler: (dialog: D) -> Unit) =
    positiveButton(android.R.string.yes, handler)

@Suppress("DEPRECATION")
fun <D : DialogInterface> AlertBuilder<D>.noButton(handler: (dialog: D) -> Unit) =
    negativeButton(android.R.string.no, handler)

fun <D : DialogInterface> AlertBuilder<D>.okButton(handler: (dialog: D) -> Unit) =
    positiveButton(android.R.string.ok, handler)

fun Context.selector(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (DialogInterface, Int) -> Unit
) {
    val builder = AlertDialog.Builder(this)
    if (title != null) builder.setTitle(title)
    builder.setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
    builder.show()
}
