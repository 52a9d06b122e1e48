package com.welrinix.cards.utils

import android.view.View
import com.welrinix.cards.App
import timber.log.Timber

/**
* An extension function for any Any class object
* that logs the message with the calling class and method name.
*/
fun Any.logAction(s: String? = null)
{
	// When s is omitted, the call goes through Kotlin's default-argument wrapper, which adds one
	// stack frame between this function and its caller.
	val skipFrame = if (s == null) 4 else 3;
	try
	{
		var onjTagName: String = this::class.java.canonicalName ?: "<null class name>";
		
		if (onjTagName.startsWith("com.welrinix.cards."))
			onjTagName = onjTagName.substring("com.welrinix.cards.".length);
		// Reads the caller's method name from the stack. The index depends on how many frames sit
		// above the caller.
		var methodName: String = Thread.currentThread().stackTrace[skipFrame].methodName ?: "<null method name>";
		val trace = "[${onjTagName}[.]${methodName}()] ${s ?: ""}"
		Timber.d("LogAction: $trace")
		// Also sent to the Crashlytics log, so the action trail shows up with crash reports.
		App.crashlytics.log(trace);
	} catch (exception: Exception)
	{
		// A logging failure is only reported and never reaches the caller.
		Timber.e(exception)
	}
}

/**
 * Convenience wrapper for an click event listener for a view.
 * Logs the resource name of the view for debugging purposes before the click listener is called.
 */
fun View.setOnClickListenerWithLogging(listener: View.OnClickListener) {
	setOnClickListenerWithLogging {listener.onClick(this)}
}

fun View.setOnClickListenerWithLogging(onclick: () -> Unit) {
	setOnClickListener {
		val id = try {
			var string = App.context.resources.getResourceName(this.id)
			val i = string.indexOf(":id/");
			// Keeps only the entry name, e.g. "com.app:id/save_button" becomes "save_button".
			if (i >= 0) string = string.substring(i+4)
			string
		} catch (exception: Exception) {
			"<exception>"
		}
		// Logged before the handler runs, so the click is recorded even if the handler throws.
		logAction("CLICK: $id")
		onclick()
	}
}
