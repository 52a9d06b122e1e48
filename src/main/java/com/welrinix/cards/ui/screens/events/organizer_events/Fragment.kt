/*
 * Shows one organizer's events as a list split into sections. initViews hands the fragment
 * arguments to the ViewModel, which starts the request, and initObservers routes each state of
 * that request to observeOnEvents. When the lambda given to observeOnUiState runs, it builds a
 * fresh RecyclerView adapter from the returned events. VH then draws each item either as a section
 * header or as an event row, and tapping an event row opens its details.
 */
package com.welrinix.cards.ui.screens.events.organizer_events

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.ui.screens.events.main.Fragment.EventItem
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import kotlinx.android.synthetic.main.fragment_events_organizer_events.*
import kotlinx.android.synthetic.main.item_event.view.*
import org.jetbrains.anko.bundleOf

class Fragment:
    BaseFragment<ViewModel>(
        R.layout.fragment_events_organizer_events,
        R.string.deprecated_organizer_events,
        viewModelClass = ViewModel::class.java
    ) {
    override fun initViews() {
        // The ViewModel reads the organizer id from these arguments, so they must be passed before
        // any result can reach the observer.
        viewModel.viewReady(arguments)
    }

    override fun initObservers() {
        viewModel.events.observe(this, this::observeOnEvents)
    }

    private fun observeOnEvents(request: Request<Array<API_Event>>){
        observeOnUiState(request, {
            recycler_view.layoutManager = LinearLayoutManager(context)
            recycler_view.setHasFixedSize(false)
            // A new adapter is created each time the lambda runs, replacing the whole list rather
            // than updating it.
            recycler_view.adapter = BaseAdapter(
                activity.layoutInflater,
                arrayOf(R.layout.item_event),
                this@Fragment::VH,
                EventItem.list(request.data!!, getString(R.string.deprecated_upcoming) to getString(R.string.deprecated_past), null),
                {},
                false
            )
        })
    }

    inner class VH(view: View) : BindableViewHolder<EventItem>(
        view
    ) {
        /**
         * Holds the last item bound to this holder and can only be changed by bind.
         */
        var data: EventItem? = null
            private set

        override fun bind(data: EventItem) {
            this.data = data

            with(view) {
                // Exactly one of the two layouts is visible, which resets a recycled holder that
                // last showed the other kind of item.
                lay_event.visible(!data.isSection)
                lay_section.visible(data.isSection)

                if(data.isSection) {
                    section_title.text = data.name
                    // Overwrites any listener left from an event row this holder showed before, so
                    // a recycled section header cannot navigate.
                    lay_event.setOnClickListenerWithLogging {

                    }
                } else {
                    title.text = data.name
                    date.text = data.date
                    place.text = data.place

                    lay_event.setOnClickListenerWithLogging {
                        // The details screen receives the event id under ARG_EVENT_ID.
                        nav.navigate(R.id.action_organizer_events_to_details, bundleOf(ARG_EVENT_ID to data.id))
                    }

                    // The load is tied to this fragment's lifecycle, and the placeholder drawable
                    // is shown if the logo fails to load.
                    GlideApp.with(this@Fragment)
                        .loadWithProgress(Images.getUrl(data.logo), true, R.color.events_text_header)
                        .error(R.drawable.debug_ic_event_logo_placeholder)
                        .centerCrop()
                        .into(image)
                }
            }
        }

    }
}
