/*
 * Shows the user's events as one list with an upcoming section and a past section, each headed by
 * a section row, and lets the user unsubscribe by swiping an event to the left. The view model
 * pushes events through eventsMy, and each push rebuilds the adapter through EventItem.list. A
 * swipe stores the row's position and opens a confirmation dialog. A confirmed deletion removes
 * that row and schedules a forced reload. A forced reload that comes back empty sends the user to
 * the upcoming screen, at most once per fragment instance.
 */
package com.welrinix.cards.ui.screens.events.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseAdapterItemType
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.base.customize
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.monthFull
import com.welrinix.cards.utils.parseDate
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_events_main.*
import kotlinx.android.synthetic.main.item_event.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

import timber.log.Timber

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_events_main,
    null,
    R.menu.menu_events_main,
    ViewModel::class.java,
    false,
    Analytics.Screen.Events) {

    /**
     * The menu can be null before it is inflated, so this getter and its callers go through nulls
     * instead of failing.
     */
    private val optionProModeClose: MenuItem? get() = menu?.findItem(R.id.pro_mode_close)

    /**
     * This is the last list the view model pushed. filterEvents rebuilds from it, and it is null
     * until the first push arrives.
     */
    private var eventsData: Array<API_Event>? = null
    private var myCardIds: List<Int>? = null

    /**
     * This flag is set only by noEvents and is never cleared here, so the automatic jump to
     * upcoming happens at most once per fragment instance.
     */
    private var wasNavigatedToEmptyOnce: Boolean = false

    override fun initViews() {
        swipe_refresh.customize()

        // The banner is shown only when the application package name ends with the given suffix.
        banner.visible(activity.packageName.endsWith("hwncc"))
        banner.setOnClickListenerWithLogging {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.deprecated_brand_link))))
        }

        // A non-forced update runs first, and startUpdating then requests a forced one with the
        // loading overlay. Only forced results release the overlay and can trigger the empty-list
        // navigation.
        viewModel.update(false)

        startUpdating()

        adapter = BaseAdapter<EventItem, VH>(
            activity.layoutInflater,
            arrayOf(R.layout.item_event),
            ::VH,
            arrayListOf())

        // The list starts hidden behind the empty view with no forced flag, so this call never
        // navigates.
        noEvents(false)

        recycler_view.layoutManager = LinearLayoutManager(context)
        recycler_view.setHasFixedSize(false)
        recycler_view.adapter = this@Fragment.adapter

        initSwipeToDismiss()

        // This reads the user's card ids synchronously from the database on the calling thread.
        myCardIds = DB_MainThread.cardsDAO().getAllMy().blockingGet().map { it.id }

        viewModel.viewReady()
    }

    private fun showListRefreshing() {
        swipe_refresh.isRefreshing = true
    }

    private fun initSwipeToDismiss() {
        // The icon is decoded once per setup, and every draw reuses the same bitmap.
        val deleteBmp: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete_24dp)

        //draws the unsubscribe hint behind an item only when it is swiped to the left/red
        val mCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Section header rows return 0, so they can't be swiped. Event rows allow only a left
            // swipe.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (viewHolder is VH && viewHolder.data?.isSection == true)
                    0
                else if (viewHolder is VH)
                    makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT)
                else
                    super.getMovementFlags(recyclerView, viewHolder)
            }

            override fun onChildDraw(c: Canvas,
                                     recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder,
                                     dX: Float, dY: Float,
                                     actionState: Int,
                                     isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView = viewHolder.itemView
                    val paint = Paint()
                    if (dX > 0) {
                        //swipe Right/green
                        //do nothing
                    } else {
                        //swipe Left/red
                        paint.color = Color.RED

                        // This offset centers the icon vertically in the row. For example, a 72 px
                        // row with a 24 px icon gives (72 - 24) / 2 = 24 px from the top.
                        val heightPlacement = (itemView.bottom - itemView.top - deleteBmp.height) / 2f

                        // SRC_ATOP tints the icon's opaque pixels red, so the drawable's own color
                        // doesn't show.
                        paint.colorFilter = PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)

                        //delete icon
                        c.drawBitmap(deleteBmp,
                            itemView.right + deleteBmp.width * 1f / 2f + dX,
                            itemView.top + heightPlacement,
                            paint)

                        //Unsubscribe Text
                        paint.textSize = App.context.sp(18).toFloat()
                        // The text baseline sits 8 dp below the row's vertical center, which
                        // roughly centers 18 sp text.
                        val height = ((itemView.bottom + itemView.top) / 2f + App.context.dip(8))
                        // The leading spaces push the text past the icon, which is drawn at the
                        // same left edge.
                        c.drawText("         UNSUBSCRIBE", itemView.right + dX, height, paint)
                    }
                }

                // The hint is drawn before super, and super then translates the row by dX over the
                // uncovered area.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // Rows can't be dragged, and the callback was built with no drag directions.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                if (holder is VH) {
                    val id = holder.data?.id
                    assert(id != null)
                    // positionInList matches the row's adapter index, because EventItem.list
                    // numbers headers and events in list order. The deletion observer later
                    // removes the row at this index.
                    itemDeletePosition = holder.data?.positionInList!!
                    askDeleteEvent(id!!)
                    Timber.d("Swiped!")
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(mCallback)
        itemTouchHelper.attachToRecyclerView(recycler_view)
    }

    override fun onResume() {
        // The close option appears only in events mode.
        optionProModeClose?.isVisible = DataRepository.isEventsMode

        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.pro_mode_close) {
            // This finishes the whole host activity, not just this screen.
            activity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private lateinit var adapter: BaseAdapter<EventItem, VH>

    /**
     * The list is rebuilt from the cached events with the same section labels. If nothing has been
     * pushed yet, the result is an empty list.
     */
    private fun filterEvents(filter: (API_Event) -> Boolean) {
        adapter.update(EventItem.list(
            eventsData?.filter { filter(it) }?.toTypedArray() ?: arrayOf(),
            getString(R.string.deprecated_upcoming) to getString(R.string.deprecated_past)))
    }

    override fun initActions() {
        // Pull-to-refresh doesn't keep its own spinner, because startUpdating switches to the
        // activity loading overlay.
        swipe_refresh.setOnRefreshListener { startUpdating() }

        fab_add.setOnClickListenerWithLogging {
            nav.navigate(R.id.action_main_to_upcoming)
        }
    }

    override fun initObservers() {
        viewModel.eventsMy.observe(this, ::observeOnEvents)
        viewModel.eventDeletion.observe(this, ::observeOnEventDeletion)
        viewModel.updateError.observe(this, ::observeOnUpdateError)
    }

    /**
     * Only a true value matters here. It clears both progress indicators so that a failed update
     * doesn't leave the screen blocked.
     */
    private fun observeOnUpdateError(error: Boolean) {
        if (error) {
            swipe_refresh.isRefreshing = false
            activityNullable?.releaseLoadingState()
        }
    }

    private fun observeOnEventDeletion(request: Request<Unit>) {
        // IDLE means no deletion request is in progress, so the base class's loading and message
        // handling is skipped.
        if (request.state == RequestState.IDLE) return

        observeOnUiState(
            request,
            doneAction = {
                adapter.remove(itemDeletePosition)

                obsTimer += Observable
                    .timer(500,
                            TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        startUpdating()
                    }
            },
            gracefulDoneMessage = R.string.deprecated_done,
            customLoadingTitle = R.string.deprecated_unsubscribing)
    }

    private var itemDeletePosition = 0

    /**
     * Every forced reload goes through here: the refresh, the swipe-to-refresh gesture, and the
     * deletion follow-up.
     */
    fun startUpdating() {
        //show the activity loading state instead of the swipe refresh progress
        activity.setLoadingState(R.string.deprecated_connecting, false)
        swipe_refresh.isRefreshing = false
        viewModel.update(true)
    }

    /**
     * The Boolean in the pair tells whether the result came from a forced update.
     */
    private fun observeOnEvents(data: Pair<Array<API_Event>, Boolean>) {
        val forceUpdate = data.second
        val d = data.first
        Timber.d("count: ${d.size} force:$forceUpdate")

        if (forceUpdate) {
            swipe_refresh.isRefreshing = false
            activityNullable?.releaseLoadingState()
        }

        activity.setTitle(R.string.deprecated_my_events)
        eventsData = d
        adapter.update(EventItem.list(d,
            getString(R.string.deprecated_upcoming) to getString(R.string.deprecated_past)))
        // A forced empty result can make noEvents navigate to upcoming.
        noEvents(d.isEmpty(), forceUpdate)
    }

    /**
     * Switches between the empty view and the list. It navigates to upcoming only once, when a forced
     * result is empty and the main screen is the current destination. Navigating with this action
     * from another destination would throw.
     */
    private fun noEvents(noEvents: Boolean, forceUpdated: Boolean = false) {
        lay_no_events.visible(noEvents)
        recycler_view.visible(!noEvents)

        val isOnMain = nav.currentDestination?.id == R.id.main
        if (forceUpdated && noEvents && isOnMain && !wasNavigatedToEmptyOnce) {
            wasNavigatedToEmptyOnce = true
            Timber.d("navigate to upcoming")

            nav.navigate(R.id.action_main_to_upcoming)

            // This runs right after the navigation, which happens only once. It is called on the
            // view model to reset the user's events.
            viewModel.invalidateMyEvents()
        }
    }

    private fun askDeleteEvent(eventId: Int) {
        requireActivity().alert {
            messageResource = R.string.deprecated_message_ask_delete_event
            positiveButton(R.string.deprecated_ok) { viewModel.deleteMyEvent(eventId) }
            // Cancel rebinds all rows, which moves the swiped row back into place. The dialog
            // can't be dismissed any other way, so a swiped row is never left half gone.
            negativeButton(R.string.deprecated_cancel) { adapter.notifyDataSetChanged() }
            isCancelable = false
        }.show()
    }

    /**
     * Section header rows use only positionInList, name and isSection, and their swipeId stays -1.
     * Event rows fill every other field from the event.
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
        val isSection: Boolean = false) : BaseAdapterItemType {

        companion object {
            fun list(data: Array<API_Event>, upcoming_past: Pair<String, String>, rewriteSwipeId: Int? = null): ArrayList<EventItem> {
                // Midnight today is the cutoff between upcoming and past events.
                val currentTime = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS)

                //sort
                if (data.size > 1)
                    // This sorts the caller's array in place, newest start date first. The past
                    // section keeps this order.
                    data.sortByDescending {
                        parseDate(it.startDate)
                    }

                val isAfter = { date1: Date?, date: Date -> date1?.after(date) ?: false }

                //split lists
                val predicate = {e: API_Event ->
                    parseDate(e.eventDays?.lastOrNull()?.date ?: e.startDate)
                        .plusMinutes(1)
                        .isAfter(currentTime)
                }

                // Upcoming events are re-sorted oldest first, so the nearest event comes first.
                val upcomingEvents = data
                    .filter(predicate)
                    .sortedBy { parseDate(it.startDate) }
                val pastEvents = data.filterNot(predicate)

                val res = arrayListOf<EventItem>()

                //create list
                var itemIndex = 0
                // A section and its header are left out when the section is empty. An empty input
                // returns an empty list.
                if (upcomingEvents.isNotEmpty()) {
                    res.add(EventItem(itemIndex, name = upcoming_past.first, isSection = true))

                    itemIndex += 1
                    itemIndex = addAll(res, upcomingEvents, rewriteSwipeId, itemIndex)
                }

                if (pastEvents.isNotEmpty()) {
                    res.add(EventItem(itemIndex, name = upcoming_past.second, isSection = true))

                    itemIndex += 1
                    addAll(res, pastEvents, rewriteSwipeId, itemIndex)
                }

                return res
            }

            /**
             * Each event is appended with the next index, and the method returns the index that
             * follows the last row added.
             */
            private fun addAll(res: ArrayList<EventItem>,
                               collection: List<API_Event>,
                               rewriteSwipeId: Int? = null,
                               startPosition: Int): Int {
                var itemIndex = startPosition
                collection.forEach { e ->
                    val startDate = parseDate(e.startDate.toString())
                    res.add(EventItem(
                        positionInList = itemIndex,
                        swipeId = rewriteSwipeId ?: e.id,
                        id = e.id,
                        name = e.title ?: "",
                        date = startDate.monthDayOrYear(),
                        place = e.address?.cityState() ?: "",
                        logo = e.logo,
                        organizerId = e.organizerId
                    ))

                    itemIndex += 1
                }

                return itemIndex
            }

            /**
             * Dates in the current year show as month name and day. Other years add the year at
             * the front, for example "year, month name, day".
             */
            private fun LocalDateTime.monthDayOrYear() =
                if (year == LocalDateTime.now().year) {
                    this.monthFull() + ", " + this.dayOfMonth
                } else {
                    this.year.toString() + ", " + this.monthFull() + ", " + this.dayOfMonth
                }
        }
    }

    inner class VH(view: View) : BindableViewHolder<EventItem>(view) {
        /**
         * The swipe callback reads this to find the row's event id and position. Only bind writes
         * it.
         */
        var data: EventItem? = null
            private set

        override fun bind(data: EventItem) {
            this.data = data

            with(view) {
                lay_event.visible(!data.isSection)
                lay_section.visible(data.isSection)

                if (data.isSection) {
                    section_title.text = data.name
                    // A section row gets an empty click listener, which replaces any navigation
                    // listener left over from a recycled event row.
                    lay_event.setOnClickListenerWithLogging { }
                } else {
                    title.text = data.name
                    date.text = data.date
                    place.text = data.place

                    lay_event.setOnClickListenerWithLogging {
                        // Opening an event passes its id to the details screen under ARG_EVENT_ID.
                        nav.navigate(
                            R.id.action_main_to_details,
                            bundleOf(ARG_EVENT_ID to data.id))
                    }

                    // If the logo fails to load, the placeholder drawable is shown instead.
                    GlideApp.with(context)
                        .loadWithProgress(
                            Images.getUrl(data.logo),
                            true,
                            R.color.events_text_header)
                        .error(R.drawable.debug_ic_event_logo_placeholder)
                        .centerCrop()
                        .into(image)
                }

                // The edit button is hidden on every row.
                button_edit.visible(false)
            }
        }
    }
}
