/*
 * Shows the connection link of the card being shared and lets the user copy it, share it as text,
 * or open it in a browser. Each action reads the card again from
 * DataRepository.currentSharingCard, returns quietly when it is null, and logs a Firebase event
 * before acting. initViews builds the hint text once, and initActions binds both buttons and the
 * hint label to the three actions.
 */
package com.welrinix.cards.ui.screens.cards.share.link

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import org.jetbrains.anko.clipboardManager

class ShareLinkFragment : BaseFragment<ViewModel>(
    R.layout.fragment_share_link,
    viewModelClass = ViewModel::class.java
) {

    /**
     * This is a getter, not a stored field, so each read sees the repository's current card.
     */
    private val dt_card get() = DataRepository.currentSharingCard

    override fun initViews() {
        // With no card to share, the screen closes instead of drawing an empty hint.
        dt_card?.let { setupHint(it) } ?: close()
    }

    private fun setupHint(card: API_Card) {
        // A card without a connection URL leaves the hint label as the layout set it.
        val url = card.connectionUrl ?: return
        val hintSuffix = " \u2013 ${getString(R.string.auto_shareLinkHintText)}"
        // The URL comes first, so the span range 0 until url.length covers exactly the link. For
        // example, a 20-character URL is colored and underlined over indices 0 to 19, while the
        // dash and hint text stay plain.
        val spannable = SpannableString("$url$hintSuffix").apply {
            setSpan(
                ForegroundColorSpan(resources.getColor(R.color.RD_accent)),
                0, url.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            setSpan(
                UnderlineSpan(),
                0, url.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        requireView().findViewById<TextView>(R.id.label_hint).text = spannable
    }


    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_copy).setOnClickListenerWithLogging { copyLink() }
        requireView().findViewById<Button>(R.id.button_share).setOnClickListenerWithLogging { shareLink() }
        requireView().findViewById<TextView>(R.id.label_hint).setOnClickListenerWithLogging { openLink() }
    }

    private fun openLink() {
        val card = dt_card ?: return
        Analytics.logEventFirebase(Analytics.FirebaseEventName.card_share_link_open_web_action)
        val link = card.connectionUrl ?: return
        // Asks for the main activity of an app in the browser category and attaches the link as
        // the intent's data.
        val i = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
        i.setData(Uri.parse(link))
        startActivity(i)
    }

    private fun copyLink() {
        val card = dt_card ?: return
        Analytics.logEventFirebase(Analytics.FirebaseEventName.card_share_link_copy_action)
        val clipboard = requireActivity().clipboardManager
        // Copies only the bare URL, without the hint suffix shown on screen.
        val clip = ClipData.newPlainText("link", card.connectionUrl)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(requireActivity(), R.string.auto_linkCopiedNotification, Toast.LENGTH_SHORT).show()
    }

    private fun shareLink() {
        val card = dt_card ?: return
        Analytics.logEventFirebase(Analytics.FirebaseEventName.card_share_link_share_action)
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            // The shared text comes from card.shareData rather than the bare URL.
            putExtra(Intent.EXTRA_TEXT, card.shareData(resources))
            type = "text/plain"
        }
        try {
            startActivity(sendIntent)
            // contact_shared is logged only once a send target was found, after the share-specific
            // event above.
            Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_shared)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireActivity(), R.string.deprecated_toast_no_send_app, Toast.LENGTH_LONG).show()
        }
    }
}
