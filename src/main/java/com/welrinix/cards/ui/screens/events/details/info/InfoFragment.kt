/*
 * Shows one event from the shared details view model: its title, address, markdown description,
 * logo, a sorted list of schedule rows and the organizer's card. initViews blanks the widgets,
 * initActions wires the clicks, and initObservers subscribes to the event, organizer,
 * organizer-error and deletion streams. Each non-null event asks the view model for its organizer,
 * whose result arrives in observeOnOrganizer and reveals the organizer block. The edit and clone
 * menu entries navigate with the event id, while delete asks for confirmation and closes the
 * screen once the deletion request is done.
 */
package com.welrinix.cards.ui.screens.events.details.info

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Toast

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.welrinix.base.ARG_ACTION_CLONE
import com.welrinix.base.ARG_ACTION_SHOW_EVENT_CONTACT
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.ARG_TITLE
import com.welrinix.base.ARG_URL
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.base.setOrHide
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.ui.screens.events.details.ViewModel
import com.welrinix.cards.ui.views.dialogs.MyBottomDialog
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.addTime
import com.welrinix.cards.utils.monthShort
import com.welrinix.cards.utils.parseDate
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.setTextMarkdown
import com.welrinix.cards.utils.weekDayShort
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.wasabeef.glide.transformations.CropSquareTransformation
import jp.wasabeef.glide.transformations.MaskTransformation

import kotlinx.android.synthetic.main.fragment_event_details_info.view.*
import kotlinx.android.synthetic.main.item_schedule_date_time.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.threeten.bp.ZoneOffset

import timber.log.Timber

class InfoFragment : BaseFragment<ViewModel>(
    R.layout.fragment_event_details_info,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.EventDetails
) {
  /**
   * This getter calls requireView on every access, so it works only while the fragment has a view
   * and throws otherwise.
   */
  private val v get() = requireView()

  /**
   * The organizer block stays hidden until observeOnOrganizer receives a card, and the more button
   * stays hidden unless observeOnEvent finds the event is the user's own.
   */
  override fun initViews() {
    showOrganizerInfo(false)
    v.button_more.visible(false)
    v.title.text = ""
    v.location.text = ""
    v.text_markdown.text = ""
    v.image.setImageBitmap(null)
  }

  override fun initActions() {
    v.organizer_click_area.setOnClickListenerWithLogging { organizerClick() }
    v.fab_share.setOnClickListenerWithLogging { shareDialog() }
    v.location.setOnClickListenerWithLogging { locationClick() }
    v.icon_location.setOnClickListenerWithLogging { locationClick() }
    v.label_location.setOnClickListenerWithLogging { locationClick() }
    v.button_more.setOnClickListenerWithLogging { moreActions() }
  }

  override fun initObservers() {
    viewModel.event.observe(this, ::observeOnEvent)
    viewModel.organizer.observe(this, ::observeOnOrganizer)
    viewModel.getOrganizerDebugError.observe(this, ::observeOnGetOrganizerDebugError)
    viewModel.deleting.observe(this, ::observeOnDeleting)
  }

  private fun actionEdit() {
    viewModel.event.value?.id?.let {
      nav.navigate(R.id.action_details_to_add_edit, bundleOf(ARG_EVENT_ID to it))
    }
  }

  /**
   * Clone goes to the same destination as edit and differs only by the ARG_ACTION_CLONE flag; both
   * do nothing when the event or its id is null.
   */
  private fun actionClone() {
    viewModel.event.value?.id?.let {
      nav.navigate(
          R.id.action_details_to_add_edit,
          bundleOf(ARG_EVENT_ID to it, ARG_ACTION_CLONE to true))
    }
  }

  /**
   * Deletion starts only from the positive button; cancel just dismisses the dialog.
   */
  private fun actionDelete() {
    requireActivity().alert {
      titleResource = R.string.deprecated_title_delete_event
      messageResource = R.string.deprecated_message_ask_delete_user_event_with_caution
      positiveButton(R.string.deprecated_ok) { viewModel.deleteEvent() }
      negativeButton(R.string.deprecated_cancel) {}
    }.show()
  }

  /**
   * When the delete request completes, observeOnUiState runs close() and uses the deleted-toast
   * string as the done message.
   */
  private fun observeOnDeleting(request: Request<Unit>) {
    observeOnUiState(
        request = request,
        doneAction = { close() },
        gracefulDoneMessage = R.string.deprecated_toast_deleted)
  }

  /**
   * Entries are indexed in the order given, so index 2 in setTextColor is the delete entry, which
   * is drawn red.
   */
  private fun moreActions() {
    MyBottomDialog(
            activity,
            arrayOf(
                R.string.deprecated_edit to { actionEdit() },
                R.string.deprecated_clone to { actionClone() },
                R.string.deprecated_delete to { actionDelete() }))
        .create()
        .setTextColor(2, activity.resources.getColor(R.color.RD_red))
  }

  private fun organizerClick() {
    // The card id is read at click time and is null if no organizer value has been posted yet.
    nav.navigate(R.id.action_details_to_contact, bundleOf(
        ARG_CARD_ID to viewModel.organizer.value?.id,
        ARG_ACTION_SHOW_EVENT_CONTACT to true,
        ARG_TITLE to R.string.deprecated_title_organizer_info))
  }

  private fun locationClick() {
    // The address text is URL-encoded so spaces and symbols survive as one search segment of the
    // maps URL.
    val encodedLocation = URLEncoder.encode(viewModel.event.value?.address?.toString())
    val uri = Uri.parse("https://www.google.com/maps/search/$encodedLocation")
    startActivity(Intent(Intent.ACTION_VIEW, uri))
  }

  private fun shareDialog() {
    val invitationUrl = viewModel.event.value?.invitationUrl
    val sendIntent =
        Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, invitationUrl)
            .setType("text/plain")
    // If no installed app accepts a text/plain send, a toast is shown instead of letting the
    // exception propagate.
    try {
      startActivity(sendIntent)
    } catch (ex: ActivityNotFoundException) {
      Toast.makeText(requireActivity(), R.string.deprecated_toast_no_send_app, Toast.LENGTH_LONG).show()
    }
  }

  private fun observeOnGetOrganizerDebugError(error: Boolean) {
    // Only a true flag is logged, so the message always reads "true".
    if (error) Timber.e("Cannot get organizer info: $error")
  }

  /**
   * The detail views use INVISIBLE, which keeps their layout space, while the click area is
   * toggled through the visible helper; the lambda's v is each view, not the fragment's property.
   */
  private fun showOrganizerInfo(show: Boolean) =
      arrayOf(v.avatar, v.name, v.position, v.company, v.right_arrow).forEach { v ->
        v.visibility = if (show) VISIBLE else INVISIBLE
      }.also { v.organizer_click_area.visible(show) }

  @SuppressLint("SimpleDateFormat")
  private fun observeOnEvent(it: API_Event?) {
    // A null event is ignored and the previous content stays on screen.
    if (it == null) return
    // Every event emission re-requests the organizer, even if the organizer id is unchanged.
    viewModel.getOrganizer(it.organizerId)
    v.title.setOrHide(it.title)
    v.location.setOrHide(
        it.address?.toString(), v.label_location, v.icon_location
    )
    // The button is only ever switched on here, so once shown it stays shown for later emissions.
    if (viewModel.isMyEvent(it)) v.button_more.visible(true)
    v.text_markdown.setTextMarkdown(it.description)
    val url = Images.getUrl(it.logo)
    GlideApp.with(this)
            .loadWithProgress(url, colorResource = R.color.events_text_header)
            .centerCrop()
            .into(v.image)
    // Without a logo URL, an empty listener replaces any earlier one, so a stale full-image click
    // cannot fire.
    if (url != null) v.image.setOnClickListenerWithLogging {
      nav.navigate(R.id.action_details_to_full_image, bundleOf(ARG_URL to url))
    } else v.image.setOnClickListenerWithLogging {}

    // Rows are cleared first so that repeated event emissions do not stack duplicate schedule
    // rows.
    v.lay_dates.removeAllViews()
    // The event's own list is sorted in place by the date as UTC epoch seconds; days with a null
    // date give a null key, which sortBy places first.
    it.eventDays?.sortBy { eventDay ->
      eventDay.date?.let { date -> parseDate(date)
          .toEpochSecond(ZoneOffset.UTC) }
    }
    // Days missing a start time, a duration or a date get no row.
    it.eventDays?.forEach { eventDay ->
      if ((eventDay.startTime?.isNotEmpty() == true) &&
          (eventDay.duration?.isNotEmpty() == true) &&
          eventDay.date != null) {
        // Both formatters use Locale.US, so "h:mm a" turns a parsed "14:05:00" into "2:05 PM" with
        // an English AM/PM marker.
        val hours = SimpleDateFormat("HH:mm:ss", Locale.US)
        val timeFormat = SimpleDateFormat("h:mm a", Locale.US)
        val startTime: Date = hours.parse(eventDay.startTime)
        val duration: Date = hours.parse(eventDay.duration)
        val endTime: Date = startTime.addTime(duration)

        val date = parseDate(eventDay.date)

        val day =
            layoutInflater.inflate(R.layout.item_schedule_date_time, v.lay_dates, false).apply {
              // The weekday, the short month and the day of the month are joined with single
              // spaces.
              item_date.text = "${date.weekDayShort()} ${date.monthShort()} ${date.dayOfMonth}"
              item_time.text = "${timeFormat.format(startTime)} - ${timeFormat.format(endTime)}"
            }

        v.lay_dates.addView(day)
      }
    }
  }

  private fun observeOnOrganizer(it: API_Card) {
    // A card for which isNone is true hides the organizer block and stops before any fields are
    // filled.
    if (it.isNone()) return showOrganizerInfo(false)
    showOrganizerInfo(true)
    v.name.text = it.name()
    v.position.text = it.title ?: ""
    v.company.text = it.companyName ?: ""

    // The crop runs before the mask so that the rounded-square mask is applied to a square bitmap.
    val roundedTransformation =
        MultiTransformation<Bitmap>(
            // first crop to square
            CropSquareTransformation(),
            // second make the image rounded
            MaskTransformation(R.drawable.background_rounded_square))
    // The avatar is loaded from the URL that Images.getUrl builds from the card image, with the
    // combined crop-and-mask applied as a bitmap transformation.
    GlideApp.with(activity)
        .loadWithProgress(
            url = Images.getUrl(it.image),
            colorResource = R.color.events_text_header)
        .apply(RequestOptions.bitmapTransform(roundedTransformation))
        .into(v.avatar)
  }
}
