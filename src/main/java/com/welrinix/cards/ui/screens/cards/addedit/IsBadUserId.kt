/*
 * Flags user IDs that fail the allowed pattern.
 */
package com.welrinix.cards.ui.screens.cards.addedit

private object IsBadUserId : Function1<String, Boolean>
{
	/**
	 * Empty or "@" is not flagged; "a b" is.
	 */
	override fun invoke(p: String) = p.isNotEmpty() && p != "@" && !Regex("[@#]?[a-zA-Z\\d._-]+").matches(p)
}
