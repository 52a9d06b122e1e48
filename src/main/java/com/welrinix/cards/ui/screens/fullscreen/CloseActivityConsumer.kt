/*
 * RxJava consumer that closes the given StartActivity, ignoring the Boolean it receives.
 */
package com.welrinix.cards.ui.screens.fullscreen

import io.reactivex.functions.Consumer

private class CloseActivityConsumer(private val activity: StartActivity) : Consumer<Boolean> {

	override fun accept(it: Boolean?) {
		activity.close()
	}
}
