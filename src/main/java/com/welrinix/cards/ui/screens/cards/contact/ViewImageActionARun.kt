/*
 * Opens the full-image screen for the connection's first media item, converting its url through
 * Images.getUrl before navigating.
 */
package com.welrinix.cards.ui.screens.cards.contact

import androidx.core.os.bundleOf
import com.welrinix.base.ARG_URL
import com.welrinix.cards.R
import com.welrinix.cards.utils.images.Images

internal class ViewImageActionARun(
    private val action: ViewImageActionA
) : () -> Unit {

    override fun invoke() {
        val url = action.fragment.viewModel.connection.value
            ?.data?.media?.firstOrNull()?.media?.url

        // Any null link in the chain or an empty media list leaves url null, so no navigation
        // happens.
        if (url != null) {
            action.fragment.nav.navigate(
                R.id.action_contact_to_full_image,
                bundleOf(ARG_URL to Images.getUrl(url))
            )
        }
    }
}
