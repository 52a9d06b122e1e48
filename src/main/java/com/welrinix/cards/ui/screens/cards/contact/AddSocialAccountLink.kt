/*
 * Maps a social account to a pair of a button drawable resource and a localized link string,
 * formatted with the id held in the shared reference. The type's name is matched by
 * case-insensitive prefix, and any type with no matching prefix yields null so the caller can skip
 * it.
 */
package com.welrinix.cards.ui.screens.cards.contact

import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_SocialAccount
import kotlin.jvm.internal.Ref

internal class AddSocialAccountLink(
    private val account: API_SocialAccount,
    private val idForLink: Ref.ObjectRef<String?>
) : () -> Pair<Int, String>? {

    override fun invoke(): Pair<Int, String>? {
        // A missing type returns null before any string is formatted.
        val type = account.type?.name ?: return null
        return when {
            type.startsWith("facebook", ignoreCase = true) -> {
                // idForLink.element is read on each call, so a value written into the shared
                // reference after construction is the one used.
                R.drawable.rd_button_facebook to
                        App.context.getString(R.string.deprecated_link_facebook, idForLink.element)
            }
            type.startsWith("twitter", ignoreCase = true) -> {
                R.drawable.rd_button_twitter to
                        App.context.getString(R.string.deprecated_link_twitter, idForLink.element)
            }
            type.startsWith("linked", ignoreCase = true) -> {
                R.drawable.rd_button_linkedin to
                        App.context.getString(R.string.deprecated_link_linkedin, idForLink.element)
            }
            type.startsWith("telegram", ignoreCase = true) -> {
                R.drawable.rd_button_telegram to
                        App.context.getString(R.string.deprecated_link_telegram, idForLink.element)
            }
            type.startsWith("instagram", ignoreCase = true) -> {
                R.drawable.rd_button_instagram to
                        App.context.getString(R.string.deprecated_link_instagram, idForLink.element)
            }
            else -> null
        }
    }
}
