/*
 * Shows one scheduled session: its title, a markdown description, speaker contacts, a check-in or
 * check-out button and a rating control, all backed by the shared events ViewModel. initViews
 * clears the buttons, has the ViewModel load from the fragment arguments, then draws the stored
 * rating. initObservers redraws whenever scheduleItem or checkedIn emits, and initActions sends
 * taps to the ViewModel. The rating and check-in views are worked out again from
 * scheduleItem.value on every call.
 */
package com.welrinix.cards.ui.screens.events.details.session

import com.welrinix.base.ARG_ACTION_SHOW_EVENT_CONTACT
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_TITLE
import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_ScheduleItem
import com.welrinix.cards.ui.screens.events.details.ViewModel
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.setTextMarkdown

import kotlinx.android.synthetic.main.fragment_event_details_session_details.view.*
import kotlinx.android.synthetic.main.item_contact_session_details.view.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bundleOf

class SessionDetailsFragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_event_details_session_details,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.PresentationDetails
) {

    override fun initViews() {
        // Both buttons stay hidden until a schedule item or check-in status arrives.
        setCheckinState(null)
        activity?.title = ""

        viewModel.sessionDetailsReady(arguments)

        // sendRequest is false, so drawing the stored rating does not post it back. If
        // scheduleItem has no value yet, the scale is 0 and both rating controls are hidden.
        rate(viewModel.getCurrentRating(), sendRequest = false)
    }

    override fun initObservers() {
        viewModel.scheduleItem.observe(this) { observeOnScheduleItem(it) }
        viewModel.checkedIn.observe(this) { observeOnCheckinStatus(it) }
    }

    override fun initActions() {
        view!!.button_checkin.setOnClickListenerWithLogging { viewModel.checkIn() }
        view!!.button_checkout.setOnClickListenerWithLogging { viewModel.checkOut() }
        view!!.rating_like_dislike.setOnClickListenerWithLogging { likeOrDislike() }

        // Each star stands for a fraction of 1. With a scale of 5, rate(0.6f) lights 0.6 × 5 = 3
        // stars.
        view!!.rating_star1.setOnClickListenerWithLogging { rate(0.2f) }
        view!!.rating_star2.setOnClickListenerWithLogging { rate(0.4f) }
        view!!.rating_star3.setOnClickListenerWithLogging { rate(0.6f) }
        view!!.rating_star4.setOnClickListenerWithLogging { rate(0.8f) }
        view!!.rating_star5.setOnClickListenerWithLogging { rate(1.0f) }
    }

    private fun likeOrDislike() {
        // Works as a toggle: any positive rating goes to 0, and 0 goes to 1.
        if (viewModel.getCurrentRating() > 0) rate(0.0f) else rate(1.0f)
    }

    // A rating scale of 1 is shown as like/dislike, a scale of 5 as stars
    private fun rate(value: Float, sendRequest: Boolean = true) {
        // A scale other than 0, 1 or 5 matches no branch, so the views are left as they are, but
        // the value is still sent below.
        val scale = viewModel.scheduleItem.value?.ratingScale ?: 0
        when (scale) {
            0 -> {
                view!!.rating.visible(false)
                view!!.rating_like_dislike.visible(false)
            }
            1 -> {
                view!!.rating.visible(false)
                view!!.rating_like_dislike.visible(true)

                val res = if (value > 0) R.drawable.ic_like_big_pressed else R.drawable.ic_like_big
                view!!.rating_like_dislike.setImageResource(res)

            }
            5 -> {
                view!!.rating_like_dislike.visible(false)
                view!!.rating.visible(true)

                // toInt truncates toward zero, so a value between steps rounds down. For example,
                // 0.5 × 5 = 2.5 lights 2 stars.
                var count = (value*scale).toInt()

                val stars = arrayOf(
                    view!!.rating_star1,
                    view!!.rating_star2,
                    view!!.rating_star3,
                    view!!.rating_star4,
                    view!!.rating_star5
                )

                // Every star is reset first, so lowering the rating turns off stars that were lit
                // before.
                stars.forEach { it.backgroundResource = R.drawable.icstaroff }

                stars.take(count).forEach {
                    it.backgroundResource = R.drawable.icstaron
                }
            }
        }

        // Only user taps send the value, and they do so even when the rating controls are hidden.
        if (sendRequest) {
            viewModel.rate(value)
        }
    }

    private fun observeOnCheckinStatus(checkedIn: Boolean) {
        // When skipCheckIn is set, both buttons are hidden whatever the status.
        val skipCheckin = viewModel.scheduleItem.value?.skipCheckIn ?: false
        if (skipCheckin) {
            setCheckinState(null)
        } else {
            setCheckinState(checkedIn = checkedIn)
        }
    }

    private fun observeOnScheduleItem(item: API_ScheduleItem) {
        activity?.title = item.timePeriod()

        var description = item.presentation?.description ?: ""

        // The speaker's description is used only when the session has none and there is exactly
        // one speaker.
        if (description.isEmpty()) {
            val speakers = item.presentation?.speakers

            if (speakers != null && speakers.size == 1) {
                description = speakers.firstOrNull()?.description ?: ""
            }
        }

        view!!.title.text = item.presentation?.title ?: ""

        view!!.text_markdown.setTextMarkdown(description)

        // The contacts are cleared first, so each new emission of the item does not add the
        // speakers twice.
        view!!.lay_contacts.removeAllViews()

        item.presentation?.speakers?.forEach { addContact(it) }

        // This uses item.checkedIn, so both observers set the same buttons and the last one to
        // emit wins.
        setCheckinState(if (!item.skipCheckIn) item.checkedIn else null)
    }

    private fun setCheckinState(checkedIn: Boolean?) {
        view!!.button_checkin.visible(false)
        view!!.button_checkout.visible(false)

        if (checkedIn != null) {
            // Checked in shows checkout, not checked in shows checkin, and null leaves both
            // hidden.
            val button = if (checkedIn) view!!.button_checkout else view!!.button_checkin
            button.visible(true)
        }
    }

    private fun addContact(card: API_Card) {
        // Inflated with attachToRoot false and added at the end. The local view shadows the
        // fragment's view, which is why this.view is used.
        val view = layoutInflater.inflate(R.layout.item_contact_session_details, this.view!!.lay_contacts, false)
        view.image.setEventsStyle()
        view.image.setCircleCrop()
        view.image.update(card.name(), card.image, null)
        view.name.text = card.name()
        view.position.text = card.title ?: ""
        view.company.text = getString(R.string.deprecated_speaker)

        // A tap opens the contact screen with the card id, the event-contact flag and a string
        // resource id as the title.
        view.setOnClickListenerWithLogging {
            nav.navigate(
                R.id.action_session_item_details_to_contact,
                bundleOf(
                    ARG_CARD_ID to card.id,
                    ARG_ACTION_SHOW_EVENT_CONTACT to true,
                    ARG_TITLE to R.string.deprecated_speaker
                )
            )
        }

        this.view!!.lay_contacts.addView(view)
    }
}
