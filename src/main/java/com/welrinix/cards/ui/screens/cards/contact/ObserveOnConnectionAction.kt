/*
 * Fills the contact screen from a connection request that has already delivered its data. It takes
 * the connection and its contact card from the request and pushes them into the fragment's views:
 * card details, location, event name, action bar title, note field, picture or media, and edit
 * menu. It reads the fragment's view model title and seeds the fragment's initialNote. It calls
 * requireView, so it needs a created view.
 */
package com.welrinix.cards.ui.screens.cards.contact

import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.base.network.Request
import com.welrinix.base.setOrHide
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.ui.views.MyActionBar
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import timber.log.Timber

/** Fills the contact screen once the connection request has delivered its data. */
internal class ObserveOnConnectionAction(private val fragment: Fragment, private val request: Request<API_Connection>): () -> Unit {

    override fun invoke() {
        // Both non-null assertions throw if the request has no data or the connection has no
        // contact, so this must run only after a successful load.
        val connection = request.data!!
        val card = connection.contact!!

        fragment.setupWithCard(card)

        fragment.requireView().findViewById<LocationView>(R.id.location_view).setup(connection.location?.description, connection.id)

        fragment.checkSyncButtonVisibility(connection)

        fragment.requireView().findViewById<TextView>(R.id.label_event_name).setOrHide(connection.siteTitle)

        val fullName = connection.contact?.name()

        // Update title
        if (fragment.viewModel.title.value == R.string.auto_contactDetailsTitle) {
            // The title is replaced only when the view model holds auto_contactDetailsTitle, which
            // ViewModel.updateData sets on the connection path. A company card's company name
            // (empty if absent) wins over the person's name, and with neither the title stays as
            // it is.
            val companyName = connection.contact?.companyName ?: ""
            when {
                connection.contact?.isCompanyCard() == true -> {
                    fragment.requireView().findViewById<MyActionBar>(R.id.actionBar).setTitle(companyName)
                }
                fullName != null -> {
                    fragment.requireView().findViewById<MyActionBar>(R.id.actionBar).setTitle(fullName)
                }
                else -> {
                }
            }
        }

        // Init note, if null
        if (fragment.initialNote == null) {
            // Only the first delivered description becomes the baseline, while the text field
            // below is overwritten on every delivery.
            fragment.initialNote = connection.description
        }

        // Update note
        fragment.requireView().findViewById<TextInputEditText>(R.id.edit_notes).setText(connection.description ?: "")

        val mediaPath = connection.getMediaUrl()

        // Without a profile picture the media is used as the contact picture
        val image = card.image
        // True when there is media with a non-empty URL and the card has no image. The media is
        // then loaded into the contact picture view R.id.image rather than into R.id.media.
        val dontDisplayMediaWhenProfilePictureExists =
            connection.media != null && mediaPath.isNullOrEmpty().not() && image.isNullOrEmpty()

        when {
            dontDisplayMediaWhenProfilePictureExists -> {
                val url = Images.getUrl(connection.getMediaUrl())!!
                // The fragment is handed to the target along with the image view.
                GlideApp.with(fragment.activity!!).loadWithProgress(url).into(
                    ConnectionImageTarget(
                        fragment = fragment,
                        view = fragment.requireView().findViewById(R.id.image)
                    )
                )
            }
            connection.media?.firstOrNull()?.media != null -> {
                // Show image if it exists
                val media = connection.media!!.first().media!!
                // Clearing the bitmap first keeps an earlier image from showing while the new one
                // loads.
                fragment.requireView().findViewById<ImageView>(R.id.media).setImageBitmap(null)
                fragment.requireView().findViewById<ImageView>(R.id.media).visible(true)

                GlideApp.with(fragment.activity!!).loadWithProgress(Images.getUrl(media.url))
                    .centerCrop()
                    .into(fragment.requireView().findViewById<ImageView>(R.id.media))
            }
            else -> {
                fragment.requireView().findViewById<ImageView>(R.id.media).visible(false)
            }
        }

        Timber.d("contact connection type: ${connection.connectionType}")

        // Show edit menu
        when (connection.connectionType) {
            // The edit menu shows only for connections whose type id equals MANUAL's id.
            API_Connection.ConnectionType.MANUAL.id -> fragment.setEditVisible(true)
            else -> fragment.setEditVisible(false)
        }
    }
}
