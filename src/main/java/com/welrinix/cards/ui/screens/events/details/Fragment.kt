/*
 * Shows an event's details as swipeable tabs: Info always, plus Session, Sponsors and Exhibitors
 * when the event has them. Setup passes the arguments to the view model and loads the ids of the
 * user's own cards. Each emitted event whose id matches ARG_EVENT_ID then sets the tab list, the
 * edit menu's visibility and the selected page. The pager adapter is rebuilt only when the tab
 * titles change, and the current page is saved on pause and restored when the next event arrives.
 */
package com.welrinix.cards.ui.screens.events.details

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.screens.events.details.info.InfoFragment
import com.welrinix.cards.ui.screens.events.details.session.SessionFragment
import com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors.ExhibitorsFragment
import com.welrinix.cards.ui.screens.events.details.sponsors_exhibitors.SponsorsFragment
import timber.log.Timber

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_event_details,
    titleId = R.string.deprecated_title_event,
    menuId = R.menu.menu_event_details,
    viewModelClass = ViewModel::class.java,
) {
    /**
     * Found and hidden in onCreateOptionsMenu; it is null until the menu exists, so the safe call
     * in observeOnEvent skips it before then.
     */
    private var menuEdit: MenuItem? = null
    /**
     * Read by observeOnEvent, so it must be filled before the first event is handled.
     */
    private lateinit var myCardIds: List<Int>
    private var adapter: Adapter? = null
    /**
     * A value of -1 means no page has been chosen yet, which makes observeOnEvent pick a default.
     */
    private var lastPage = -1

    override fun initViews() {
        viewModel.viewReady(arguments)
        // blockingGet waits for the query result on the calling thread.
        myCardIds = DB_MainThread.cardsDAO().getAllMy().blockingGet().map { it.id }
    }

    override fun initObservers() {
        viewModel.event.observe(this@Fragment) { event ->
            observeOnEvent(event)
        }
    }

    override fun onPause() {
        // saving and retaining the last view pager position
        requireView().findViewById<ViewPager>(R.id.pager).also {
            lastPage = it.currentItem
        }
        super.onPause()
    }

    private fun observeOnEvent(event: API_Event) {
        // an event with another id than this screen's is ignored
        if ((arguments?.getInt(ARG_EVENT_ID) ?: 0) != event.id) {
            Timber.d("wrong event (prev)")
            return
        }

        // The edit item is shown only when the event's organizer is one of the user's own cards.
        menuEdit?.isVisible = myCardIds.contains(event.organizerId)

        // run through the subFragments to find out which ones should be added
        // info fragment is different, because it always exists - so there is no need for visibility check
        val fragments = arrayListOf(
            getString(R.string.deprecated_info),
            getString(R.string.deprecated_session),
            getString(R.string.deprecated_sponsors),
            getString(R.string.deprecated_exhibitors)
        )

        // Tabs are identified by their localized title strings, and Adapter.getItem maps those
        // same strings back to fragments.
        if (!event.hasSponsors()) fragments.remove(getString(R.string.deprecated_sponsors))
        if (!event.hasExhibitors()) fragments.remove(getString(R.string.deprecated_exhibitors))
        if (!event.hasSessionItemsToShow()) fragments.remove(getString(R.string.deprecated_session))

        if (lastPage < 0) {
            // first time pick - picking session by default - if has
            lastPage = if (event.hasSchedule == true) fragments.indexOf(getString(R.string.deprecated_session)).coerceAtLeast(0) else 0
        }

        // The adapter is rebuilt whenever the event's tab list differs from the current one.
        if (adapter?.titles?.contentEquals(fragments.toTypedArray()) != true) {
            // With no adapter yet, the safe call yields null, which is not true, so a first
            // adapter is always built here.
            adapter = Adapter(fragments.toTypedArray(), childFragmentManager)
        }

        requireView().findViewById<ViewPager>(R.id.pager).also { viewPager ->
            viewPager.adapter = adapter
        }

        // Give the TabLayout the ViewPager
        requireView().findViewById<TabLayout>(R.id.tabs).also { tabsLayout ->
            tabsLayout.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager))
        }

        // revert to the last page
        requireView().findViewById<ViewPager>(R.id.pager).also {
            // This is applied after setupWithViewPager so the tabs follow the restored page.
            it.currentItem = lastPage
        }

        // event has updated. no need to send it again
        viewModel.resetEventOnce()
    }

    // region Menu

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menuEdit = menu.findItem(R.id.menuCardEdit)
        menuEdit?.isVisible = false
    }

    // endregion

    inner class Adapter(
        val titles: Array<String>,
        childFragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(childFragmentManager) {

        override fun getPageTitle(position: Int) = titles[position]

        override fun getCount() = titles.size

        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            // Any title other than info, session or sponsors falls through to ExhibitorsFragment.
            when (getPageTitle(position)) {
                (getString(R.string.deprecated_info)) -> return InfoFragment()
                (getString(R.string.deprecated_session)) -> return SessionFragment()
                (getString(R.string.deprecated_sponsors)) -> return SponsorsFragment()
                else -> return ExhibitorsFragment()
            }
        }
    }


}
