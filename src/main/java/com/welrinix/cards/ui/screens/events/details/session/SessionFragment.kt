/*
 * Shows an event's schedule as a list of day headers, each followed by that day's sessions, and
 * lets the user rate a session or check in to it. observeOnEvent rebuilds the whole list from the
 * event, and observeOnRating then copies rating and check-in state onto the rows by matching item
 * id. onResume asks the view model to re-request rating info, which flows back through
 * observeOnRating. VH binds either the header or the session content of one shared row layout. Its
 * option dialog records the item id on the view model before calling rate, checkIn or checkOut.
 * The adapter is lateinit, so initViews has to run before either observer is called.
 */
package com.welrinix.cards.ui.screens.events.details.session

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.welrinix.base.ARG_SCHEDULE_ITEM_ID
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseAdapterItemType
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.base.observe
import com.welrinix.base.setOrHide
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_RatingInfo
import com.welrinix.cards.data.models.API_ScheduleItem
import com.welrinix.cards.ui.screens.events.details.ViewModel
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.hoursMinsPmAm
import com.welrinix.cards.utils.monthShort
import com.welrinix.cards.utils.parseDate
import com.welrinix.cards.utils.parseTime
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import kotlinx.android.synthetic.main.fragment_event_details_session.*
import kotlinx.android.synthetic.main.item_event_session.view.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.selector

class SessionFragment :
        BaseFragment<com.welrinix.cards.ui.screens.events.details.ViewModel>(
    R.layout.fragment_event_details_session,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.EventSchedule) {
/**
 * One list row, either a day header (typeId 1, headerType true) or a session. rated and checkedIn
 * are vars so rating updates can change rows in place. rated holds a fraction that bind scales by
 * ratingScale.
 */
class ScheduleItem(
    override val swipeId: Int = -1,
    override val typeId: Int = 0,
    val id: Int = 0,
    val title: String,
    val headerType: Boolean = false,
    val timePeriod: String = "",
    val name: String? = null,
    val presentationImage: String? = null,
    val speakerImage: String? = null,
    var rated: Float? = null,
    var checkedIn: Boolean = false,
    val ratingScale: Int = 5,
    val skipCheckIn: Boolean = true
) : BaseAdapterItemType

private lateinit var adapter: BaseAdapter<ScheduleItem, VH>

override fun initViews() {
    adapter =
        BaseAdapter(
            activity.layoutInflater,
            arrayOf(R.layout.item_event_session),
            ::VH,
            arrayListOf(), {
                // Header rows ignore clicks. A session row opens the session details screen with
                // its id.
                if (!it.headerType) {
                    nav.navigate(
                        R.id.action_details_to_session_item_details,
                        bundleOf(ARG_SCHEDULE_ITEM_ID to it.id)
                    )
                }
            }
        )
    recycler_view.layoutManager = LinearLayoutManager(context)
    recycler_view.adapter = adapter
}

override fun initObservers() {
    viewModel.event.observe(this, ::observeOnEvent)
    viewModel.ratingInfo.observe(this, ::observeOnRating)
}

/**
 * Applies rating info to the current rows. Rows with no matching itemId keep their previous rated
 * and checkedIn values.
 */
private fun observeOnRating(data: Array<API_RatingInfo>) {
    // The new ArrayList copies references only, so the loop below mutates the row objects the
    // adapter already holds. The copy is then passed to update.
    val scheduleItemInfos = ArrayList(adapter.data)

    scheduleItemInfos.forEach { scheduleItem ->
        val info = data.firstOrNull { it.itemId == scheduleItem.id }
        if (info != null) {
            // A NaN lastRating becomes null, so the row shows no rating. A null lastRating also
            // stays null.
            scheduleItem.rated = info.lastRating.takeIf { it?.isNaN() != true }
            scheduleItem.checkedIn = info.checkedIn
        }
    }
    adapter.update(scheduleItemInfos)
}

override fun onResume() {
    // Triggers a fresh ratingInfo value on every resume, which observeOnRating then reapplies to
    // the rows.
    viewModel.updateRatingInfo()
    super.onResume()
}

private fun observeOnEvent(event: API_Event?) {
    // A null event leaves the current list untouched.
    event ?: return

    val scheduleItems = arrayListOf<ScheduleItem>()

    event.eventDays?.run {
        if (size > 1) {
            // Sorts the event's own day list in place by parsed date.
            this.sortBy { parseDate(it.date) }
        }
    }

    event.eventDays?.forEach { day ->
        if (day.date == null || day.startTime == null && day.startDateTime == null || day.duration == null) {
            return@forEach
        }

        val date = parseDate(day.date!!)
        // Prefers startTime. Otherwise it uses the time part of startDateTime, which the guard
        // above ensures is present.
        val startTime = day.startTime?.let { parseTime(it) } ?: day.startDateTime?.let { parseDate(it) }?.toLocalTime()!!
        val duration = parseTime(day.duration!!)
        // The duration is read as hours and minutes and added to the start. For example, 9:30 plus
        // 02:45 ends at 12:15.
        val endTime = startTime.plusHours(duration.hour.toLong()).plusMinutes(duration.minute.toLong())

        // Uses the day's own title when it is non-empty. Otherwise it builds the short month and
        // day, then on a second line the start and end times.
        scheduleItems.add(
            ScheduleItem(
                typeId = 1,
                headerType = true,
                title = if (!day.title.isNullOrEmpty()) day.title!!
                else "${date.monthShort()} ${date.dayOfMonth}\n${startTime.hoursMinsPmAm()} - ${endTime.hoursMinsPmAm()}"
            )
        )

        day.schedule.run {
            // Sorts the day's sessions in place by parsed start time.
            if (size > 1) this.sortBy { parseTime(it.startTime) }
        }
        // Only sessions that have a time period and are of REGULAR or BREAK_TIME type become rows.
        day.schedule.forEach { schedule_item ->
            if (!schedule_item.hasTimePeriod() ||
                (schedule_item.type != API_ScheduleItem.PresentationType.REGULAR.ordinal &&
                        schedule_item.type != API_ScheduleItem.PresentationType.BREAK_TIME.ordinal)
            ) {
                return@forEach
            }

            val title: String
            val speakerName: String?
            val presentationImage: String?
            val speakerImage: String?

            val presentation = schedule_item.presentation

            // A session without a presentation gets an empty title and no speaker or images.
            if (presentation != null) {
                title = presentation.title!!

                presentationImage = presentation.image

                // Only the first speaker is shown. With no speakers, both the name and the image
                // are null.
                with(presentation.speakers.firstOrNull()) {
                    speakerName = this?.name()
                    speakerImage = this?.image
                }
            } else {
                title = ""
                speakerName = null
                presentationImage = null
                speakerImage = null
            }

            // Session rows keep typeId 0 and a null rating until the next observeOnRating call
            // fills it in.
            scheduleItems.add(
                ScheduleItem(
                    id = schedule_item.id,
                    title = title,
                    timePeriod = schedule_item.timePeriod(),
                    name = speakerName,
                    presentationImage = presentationImage,
                    speakerImage = speakerImage,
                    checkedIn = schedule_item.checkedIn,
                    ratingScale = schedule_item.ratingScale,
                    skipCheckIn = schedule_item.skipCheckIn
                )
            )
        }
    }
    // Replaces every row, so ratings applied earlier are lost until rating info arrives again.
    adapter.update(scheduleItems)
}

inner class VH(view: View) : BindableViewHolder<ScheduleItem>(view) {

    /**
     * Header and session share one layout, so each bind must set both visibilities, or a recycled
     * view would keep the wrong part visible.
     */
    private fun setType(header: Boolean) {
        if (header) {
            view.header.visible(true)
            view.lay_item.visible(false)
        } else {
            view.lay_item.visible(true)
            view.header.visible(false)
        }
    }

    override fun bind(data: ScheduleItem) {
        setType(data.headerType)

        if (data.headerType) {
            view.header.text = data.title
            return
        }

        with(view) {
            val checkinIcon = if (data.checkedIn) {
                R.drawable.ic_check_circle_blue_24dp
            } else {
                R.drawable.icclocksession
            }

            checkin_status.setImageResource(checkinIcon)
            time_period.text = data.timePeriod
            title.text = data.title
            name.setOrHide(data.name)

            // Scale 1 shows a like icon only when the rating is above zero. Scale 5 shows stars.
            // Any other scale shows neither.
            if (data.rated != null) {
                rating.visible(false)
                rating_like_dislike.visible(false)
                when (data.ratingScale) {
                    1 -> rating_like_dislike.visible(data.rated!! > 0)
                    5 -> {
                        rating.visible(true)
                        // rated is a fraction of the scale, truncated. For example, 0.6 times 5
                        // gives 3 lit stars, and 0.5 times 5 gives 2.5, which becomes 2.
                        val rating = (data.rated!! * data.ratingScale).toInt()
                        val stars = arrayOf(
                            rating_star1, rating_star2, rating_star3,
                            rating_star4, rating_star5
                        )
                        // All stars are reset first because a recycled view may still show lit
                        // stars from another row.
                        stars.forEach {
                            it.setBackgroundResource(R.drawable.icstaroff)
                        }
                        stars
                            .take(rating)
                            .forEach {
                                it.setBackgroundResource(R.drawable.icstaron)
                            }
                    }
                }
            } else {
                rating.visible(false)
                rating_like_dislike.visible(false)
            }

            // The listener is set again on each bind so it captures this row's data.
            more_button.setOnClickListenerWithLogging { moreClicked(data) }

            // The presentation image wins over the speaker image. With neither, the image view is
            // hidden.
            if (data.presentationImage != null) {
                image.visible(true)
                GlideApp.with(context)
                    .loadWithProgress(Images.getUrl(data.presentationImage), true, R.color.events_text_header)
                    .into(image)
            } else if (data.speakerImage != null) {
                image.visible(true)
                GlideApp.with(context)
                    .loadWithProgress(Images.getUrl(data.speakerImage), true, R.color.events_text_header)
                    .into(image)
            } else {
                image.visible(false)
            }
        }
    }

    fun moreClicked(data: ScheduleItem) {
        // Each pair holds a label and its action. The label's index in the dialog picks the action
        // to run.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (data.ratingScale == 1) {
            if ((data.rated ?: 0f) > 0) {
                items.add(getString(R.string.deprecated_clear_like) to { viewModel.rate(0f) })
            } else {
                items.add(getString(R.string.deprecated_like) to { viewModel.rate(1f) })
            }
        }
        if (data.ratingScale == 5) {
            // Builds cumulative labels of one to five star symbols. Choosing n stars rates n/5,
            // for example 3 stars rates 0.6.
            var starts = ""
            (1..5).forEach { num ->
                starts += getString(R.string.deprecated_star_symbol)
                items.add(starts to { viewModel.rate(num / 5f) })
            }
            items.add(getString(R.string.deprecated_clear_rate) to { viewModel.rate(0f) })
        }

        // Check-in and check-out are offered only when the session does not skip check-in, and
        // only the one that matches the current state.
        if (!data.skipCheckIn) {
            if (data.checkedIn) {
                items.add(getString(R.string.deprecated_checkout) to { viewModel.checkOut() })
            } else {
                items.add(getString(R.string.deprecated_checkin) to { viewModel.checkIn() })
            }
        }

        // No dialog appears when there is nothing to offer, such as a scale other than 1 or 5 with
        // check-in skipped.
        if (items.size > 0) {
            requireActivity().selector(
                getString(R.string.deprecated_rate_checkin),
                items.map { it.first }
            ) { _, idx ->
                viewModel.setScheduleItemForOperation(data.id)
                // The item id is set on the view model just before the action runs, because rate,
                // checkIn and checkOut take no id argument.
                items[idx].second.invoke()
            }
        }
    }
}
}
