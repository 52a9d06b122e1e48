/*
 * Error handler that ignores any Throwable it receives.
 */
package com.welrinix.cards.ui.views.contacts_list

internal object UpdateDataError: (Throwable) -> Unit { override fun invoke(it: Throwable) = Unit }
