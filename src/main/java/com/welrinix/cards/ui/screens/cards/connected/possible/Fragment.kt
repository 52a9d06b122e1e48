/*
 * Shows the contact card for a connection, which comes either from a scanned code or from a
 * connection passed in ready-made. The fragment hands its arguments to the view model and then
 * draws whatever the shared connection request holds. That result is either an error text or the
 * contact card and location, which replace the progress overlay.
 */
package com.welrinix.cards.ui.screens.cards.connected.possible

import androidx.core.os.bundleOf
import com.welrinix.base.ARG_BARCODE
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_CONNECTION_DATA
import com.welrinix.base.BaseFragment
import com.welrinix.base.hideAnimated
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.utils.ErrorUtils
import kotlinx.android.synthetic.main.fragment_connected_possible.*
import org.jetbrains.anko.setTextResource

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_connected_possible,
    titleId = R.string.auto_connectAction,
    viewModelClass = ViewModel::class.java
) {

    companion object {
        /**
         * Builds arguments for the scan path, where the view model resolves the raw code text
         * against the given card id through the repository.
         */
        fun newInstance(barcodeData: String, cardId: Int?) = Fragment().apply {
            arguments = bundleOf(
                ARG_BARCODE to barcodeData,
                ARG_CARD_ID to cardId
            )
        }

        /**
         * Carries a known connection as JSON so the view model can rebuild it without any
         * repository call.
         */
        fun newInstance(connection: API_Connection) = Fragment()
            .apply {
                arguments = bundleOf(
                    ARG_CONNECTION_DATA to App.gson.toJson(connection)
                )
            }
    }

    override fun initViews() {
        // Starts in the progress state, which stays until the connection request reports an error
        // or a result.
        lay_progress_error.visible(true)
        progress.visible(true)
        label_error.visible(false)

        viewModel.viewReady(arguments)

        // The passed-in path relies on viewReady having already put the parsed connection into the
        // request value before returning, since value and data are both asserted non-null.
        if (arguments!!.containsKey(ARG_CONNECTION_DATA)) {
            progress.visible(false)
            lay_progress_error.visible(false)
            val connection = viewModel.connection.value!!
            setConnection(connection.data!!)
        }
    }

    override fun initObservers() {
        viewModel.connection.observe(this) {
            observeOnConnection(it)
        }
    }

    /**
     * Only ERROR and DONE change the screen; any other state leaves the progress showing.
     */
    private fun observeOnConnection(request: Request<API_Connection>) {
        if (request.state == RequestState.ERROR) {
            setError(request.error!!)
        }
        if (request.state == RequestState.DONE) {
            setConnection(request.data!!)
        }
    }

    private fun setError(message: String) {
        progress.visible(false)
        label_error.visible(true)
        // A 404 message is swapped for the fixed cannot-connect text, and any other message is
        // shown as received.
        if (ErrorUtils.is404(message)) {
            label_error.setTextResource(R.string.auto_cantConnectToQRAppError)
        } else {
            label_error.text = message
        }
    }

    private fun setConnection(connection: API_Connection) {
        lay_progress_error.hideAnimated {}
        // A connection without a contact fails here, while a null location description is passed
        // on as is.
        val contact: API_Card = connection.contact!!

        location_view.setup(connection.location?.description, connection.id)

        // The card lives in the child manager, and replace keeps a single card fragment in
        // card_content however often the connection is set.
        childFragmentManager.beginTransaction()
            .replace(R.id.card_content, MyCardsPager.LargeCardFragment.newInstance(contact))
            .commit()
    }
}
