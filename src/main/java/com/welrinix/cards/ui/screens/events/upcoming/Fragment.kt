/*
 * Shows a refreshable list of events and lets the user follow or unfollow each one in place.
 * viewModel.update() loads events, observeOnEvents turns them into EventItem rows (a section
 * header followed by events sorted by start date), and the adapter displays them. Follow and
 * unfollow taps go to the view model, whose followProcess results are written back into the
 * matching row in adapterData and redrawn. adapterData is shared by both observers, so follow
 * updates only reach rows from the latest loaded list.
 */
package com.welrinix.cards.ui.screens.events.upcoming

import android.view.View
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager

import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseAdapterItemType
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.monthFull
import com.welrinix.cards.utils.parseDate
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.fragment_events_upcoming.*
import kotlinx.android.synthetic.main.item_event.view.*

import org.threeten.bp.LocalDateTime

class Fragment :
    BaseFragment<ViewModel>(
        R.layout.fragment_events_upcoming,
        R.string.deprecated_upcoming_events,
        viewModelClass = ViewModel::class.java
    ) {

    /**
     * Replaced wholesale on each successful load; observeOnFollowProcess searches this list, so it
     * must match what the adapter shows.
     */
    private var adapterData = arrayListOf<EventItem>()

    private lateinit var adapter: BaseAdapter<EventItem, VH>

    override fun initViews() {
        // The adapter starts empty and is filled by observeOnEvents once the first load completes.
        adapter = BaseAdapter(activity.layoutInflater, arrayOf(R.layout.item_event),
            ::VH, arrayListOf(), {}, false)
        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.setHasFixedSize(false)
        recycler_view.adapter = adapter
        // Hides the empty-state layout until a load result says whether there are events.
        noEvents(false)
        viewModel.update()
    }

    override fun initActions() {
        swipe_refresh.setOnRefreshListener { viewModel.update() }

        // Creating an event needs at least one of the user's cards; with zero cards only a long
        // toast is shown.
        fab_create_simple.setOnClickListenerWithLogging {
            val action = R.id.action_upcoming_to_add_edit
            if (DataRepository.getMyCardsCount() > 0) {
                nav.navigate(action)
            } else {
                Toast.makeText(requireActivity(), R.string.deprecated_error_need_cards_to_perform_action, Toast.LENGTH_LONG).show()
            }
        }

        lay_follow_organizers.setOnClickListenerWithLogging { nav.navigate(R.id.action_upcoming_to_followers) }
    }

    override fun initObservers() {
        viewModel.events.observe(this, ::observeOnEvents)
        viewModel.followProcess.observe(this, ::observeOnFollowProcess)
    }

    /**
     * Rows are found by id equal to request.data.first. While the request is in progress the row
     * shows a spinner with isFollowing false, and DONE or ERROR set the state from second. If data
     * is null, organizerId is null, no row's Int id matches, and nothing changes.
     */
    private fun observeOnFollowProcess(request: Request<Pair<Int, Boolean>>) {
        // first: id of the event being followed, second: resulting follow state
        val organizerId = request.data?.first
        val isFollowing = when (request.state) {
            RequestState.IN_PROGRESS -> false
            RequestState.DONE ->request.data!!.second
            RequestState.ERROR -> request.data!!.second
            else -> false
        }
        val isProgress = when (request.state) {
            RequestState.IN_PROGRESS -> true
            else -> false
        }
        // A position of -1 means the row is no longer in the current list, for example after a
        // reload, and the update is dropped.
        val position = adapterData.indexOfFirst { it.id == organizerId }
        if (position >= 0) {
            adapterData[position].isFollowing = isFollowing
            adapterData[position].isProgress = isProgress
            // Only this row is rebound, so VH.bind reads the mutated isFollowing and isProgress
            // fields.
            recycler_view.adapter?.notifyItemChanged(position)
        }
    }

    /**
     * Shows exactly one of the empty-state layout and the list.
     */
    private fun noEvents(b: Boolean) {
        lay_no_events.visible(b)
        recycler_view.visible(!b)
    }

    /**
     * Every finished state stops the swipe-refresh spinner; IN_PROGRESS leaves it as it is.
     */
    private fun observeOnEvents(request: Request<Array<API_Event>>) {
        when (request.state) {
            RequestState.IDLE -> swipe_refresh.isRefreshing = false
            RequestState.IN_PROGRESS -> {
            }
            RequestState.DONE -> {
                swipe_refresh.isRefreshing = false
                val events = request.data!!
                // The first string becomes the section header title.
                adapterData = EventItem.list(events, getString(R.string.deprecated_upcoming) to getString(R.string.deprecated_past))
                adapter.update(adapterData)
                // An empty result shows the empty-state layout even though the list itself is
                // cleared.
                noEvents(events.isEmpty())
            }
            RequestState.ERROR -> {
                swipe_refresh.isRefreshing = false
            }
            else -> {}
        }
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Up navigation closes just this screen when the view model reports the user has events,
     * otherwise the whole activity ends.
     */
    override fun closeAsNavigateUp() =
        if (viewModel.hasMyEvents()) close()
        else activity.finish()

    /**
     * Rows are recycled, so bind sets every view and click listener again on each call to avoid
     * keeping state from an earlier item.
     */
    inner class VH(view: View) : BindableViewHolder<EventItem>(view) {
        var data: EventItem? = null
            private set

        override fun bind(data: EventItem) {
            this.data = data
            view.run {

                lay_event.visible(!data.isSection)
                lay_section.visible(data.isSection)

                if (data.isSection) {
                    section_title.text = data.name
                    // Replaces any event click listener left from a previous bind, so header rows
                    // do nothing when tapped.
                    lay_event.setOnClickListenerWithLogging {}
                } else {
                    title.text = data.name
                    date.text = data.date
                    place.text = data.place
                    lay_event.setOnClickListenerWithLogging {
                        nav.navigate(R.id.action_upcoming_to_details,
                            bundleOf(ARG_EVENT_ID to data.id))
                    }

                    GlideApp
                        .with(context)
                        .loadWithProgress(Images.getUrl(data.logo),
                            true, R.color.events_text_header)
                        .error(R.drawable.debug_ic_event_logo_placeholder)
                        .centerCrop()
                        .into(image)

                    // While a follow request runs, both buttons are hidden and only the spinner
                    // shows, so the request cannot be sent twice from this row.
                    if (data.isProgress) {
                        button_follow.visible(false)
                        button_unfollow.visible(false)
                        progress.visible(true)
                    } else {
                        button_unfollow.visible(data.isFollowing)
                        button_follow.visible(!data.isFollowing)
                        progress.visible(false)
                    }

                    button_follow.setOnClickListenerWithLogging {
                        viewModel.follow(data.id)
                    }
                    button_unfollow.setOnClickListenerWithLogging {
                        viewModel.unfollow(data.id)
                    }
                }

                // The edit button is hidden on every row type.
                button_edit.visible(false)
            }
        }
    }

    /**
     * isFollowing and isProgress are mutable so observeOnFollowProcess can change a row in place
     * without rebuilding the list.
     */
    class EventItem(
        val positionInList: Int,
        override val swipeId: Int = -1,
        override val typeId: Int = 0,
        val id: Int = 0,
        val organizerId: Int? = null,
        val name: String = "",
        val date: String = "",
        val place: String = "",
        val logo: String? = null,
        val isSection: Boolean = false,
        var isFollowing: Boolean = false,
        var isProgress: Boolean = false) : BaseAdapterItemType {

        companion object {

            /**
             * Leaves out the year for dates in the current year, e.g. day 5 gives "<month>, 5";
             * another year gives "<year>, <month>, 5". Null gives an empty string.
             */
            fun monthDayOrYear(d: LocalDateTime?): String {
                if (d == null) return ""
                return if (d.year == LocalDateTime.now().year)
                    "${d.monthFull()}, ${d.dayOfMonth}"
                else
                    "${d.year}, ${d.monthFull()}, ${d.dayOfMonth}"
            }

            /**
             * Appends one row per event with consecutive positions starting at startPosition and
             * returns the next free position. swipeId is rewriteSwipeId when given, otherwise the
             * event's id.
             */
            private fun addAll(res: ArrayList<EventItem>, collection: List<API_Event>, rewriteSwipeId: Int? = null, startPosition: Int): Int {
                var position = startPosition
                collection.forEach { event ->
                    res.add(EventItem(position++,
                        rewriteSwipeId ?: event.id,
                        id = event.id,
                        name = event.title ?: "",
                        date = monthDayOrYear(parseDate(event.startDate.toString())),
                        place = event.address?.cityState() ?: "",
                        logo = event.logo,
                        organizerId = event.organizerId))
                }
                return position
            }

            /**
             * Builds the rows shown by the adapter: with three events the result has four rows,
             * the header at position 0 and the events at positions 1 to 3 in start-date order.
             */
            fun list(
                data: Array<API_Event>,
                upcoming_past: Pair<String, String>,
                rewriteSwipeId: Int? = null
            ): ArrayList<EventItem> {
                val isAfter = { date: Date?, time: Date -> date?.after(time) ?: false }
                val collection = ArrayList<API_Event>()
                // Copies the array into a list so it can be sorted without touching the caller's
                // array.
                data.mapTo(collection) { entity -> entity }
                var position = 0
                val res = arrayListOf<EventItem>()

                // upcoming
                val upcoming = collection
                    .sortedBy { parseDate(it.startDate) }
                // No events means no header either, so an empty input gives an empty list.
                if (upcoming.isNotEmpty()) {
                    res += EventItem(position++, name = upcoming_past.first, isSection = true)
                    // The header took position 0, so the events are numbered from 1.
                    addAll(res, upcoming, rewriteSwipeId, position)
                }

                return res

            }
        }
    }
}
