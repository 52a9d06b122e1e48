/*
 * Shows a connection that has just been made. On init the view model loads the connection from the
 * fragment arguments. When that request reaches DONE, the location view is set up again with the
 * real description and id, and a large card for the contact is put in card_content. The action
 * button and the close lambda both go through the location view's save check before they navigate.
 * Close goes to main or to login, depending on login state and card count.
 */
package com.welrinix.cards.ui.screens.cards.connected

import androidx.core.os.bundleOf
import com.welrinix.base.ARG_ACTION_CREATE_ACCOUNT
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import kotlinx.android.synthetic.main.fragment_connected.*

class Fragment : BaseFragment<ViewModel>(R.layout.fragment_connected, titleId = R.string.auto_connectAction, viewModelClass = ViewModel::class.java) {

    companion object {
        /**
         * The id is stored under ARG_CONNECTION_ID, which is the key ViewModel.viewReady reads to
         * choose the connection to load.
         */
        fun newInstance(connectionId: Int): Fragment {
            val fragment = Fragment()
            fragment.arguments = bundleOf(ARG_CONNECTION_ID to connectionId)
            return fragment
        }
    }

    override fun initViews() {
        // This must run before setupLocationView, because getConnectionId reads the arguments that
        // viewReady stores; before that it returns null.
        viewModel.viewReady(arguments)

        setupLocationView()
    }

    private fun setupLocationView() {
        // The description is not known yet, so null is passed; observeOnConnection calls setup
        // again once the connection has loaded.
        location_view.setup(null, viewModel.getConnectionId())
        location_view.styleDividers(LocationView.Divider.TOP, 24)
    }

    // Navigate-up reuses the close lambda, so leaving this way also goes through the location save
    // check and the main/login choice.
    override fun closeAsNavigateUp() {
        close()
    }

    override fun initActions() {
        button_view.setOnClickListenerWithLogging {
            // showContact runs only from the callback, after any pending location save has been
            // handled.
            location_view.testNeedSaveLocationAndDoAfter {
                showContact()
            }
        }
    }

    override fun initObservers() {
        viewModel.connection.observe(this, ::observeOnConnection)
        location_view.locationUpdate.observe(this, ::observeOnLocationUpdate)
    }

    private fun observeOnLocationUpdate(request: Request<Unit>) {
        // Location saves are shown through the base UI-state handling, with their own loading
        // title and done message.
        observeOnUiState(request = request, gracefulDoneMessage = R.string.deprecated_location_saved, customLoadingTitle = R.string.deprecated_updating_location)
    }

    override fun onResume() {
        super.onResume()
        activity.setLeftAppBarIcon(R.drawable.ic_close_accent_24dp)
    }

    private fun observeOnConnection(request: Request<API_Connection>) {
        if (request.state == RequestState.DONE) {
            val connection = request.data
            val contact = connection?.contact
            // A DONE request with no connection or no contact is turned into a crash here rather
            // than drawing an empty card.
            if (connection == null || contact == null) {
                throw NullPointerException()
            }
            location_view.setup(connection.location?.description, connection.id)
            // The card lives in the child manager, and replace keeps a single card fragment in
            // card_content however often DONE is delivered.
            childFragmentManager.beginTransaction().apply {
                replace(R.id.card_content, MyCardsPager.LargeCardFragment.newInstance(contact, close))
                commit()
            }
        }
    }

    fun showContact() {
        // If the connection has not loaded, the tap does nothing.
        val connection = viewModel.connection.value?.data ?: return
        nav.navigate(R.id.action_connected_to_contact, bundleOf(ARG_CONNECTION_ID to connection.id))
    }

    // This is a property so the same lambda can be handed to LargeCardFragment; if location_view
    // is null, nothing runs.
    val close: () -> Unit = {
        location_view?.testNeedSaveLocationAndDoAfter {
            // For example, logged out with zero cards goes to login with create-account true;
            // logged out with one card goes to main.
            if (DataRepository.isLoggedIn() || (DataRepository.getMyCardsCount() > 0)) {
                nav.navigate(R.id.main)
            } else {
                nav.navigate(R.id.login, bundleOf(ARG_ACTION_CREATE_ACCOUNT to true))
            }
        }
    }
}
