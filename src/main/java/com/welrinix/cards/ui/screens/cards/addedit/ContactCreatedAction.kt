/*
 * Runs after a contact save request finishes: it reports completion to the view model, then either
 * closes the screen or, for a contact created after a card scan with returned data, shows a saved
 * snackbar.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.widget.FrameLayout
import com.welrinix.base.network.Request
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.views.snackbar.MySnackbar

internal class ContactCreatedAction(private val fragment: Fragment, private val request: Request<API_Connection>) : Function0<Unit> {
	override fun invoke() {
        fragment.viewModel.saveDoneOrError()
        if (fragment.viewModel.isCreatingContactAfterScanCard && request.data != null) {
            fragment.requireActivity().findViewById<FrameLayout>(R.id.activity_root).let {
                MySnackbar.make(it, R.string.deprecated_contact_saved).show {
                    // The snackbar's block offers a send-back dialog when the user owns any cards
                    // (count 2 shows it; count 0 navigates back instead).
                    if (DataRepository.getMyCardsCount() > 0) fragment.showSendBackDialog(request.data as API_Connection)
                    else fragment.nav.popBackStack(R.id.navigation_in_graph, false)
                }
            }
        } else fragment.close()
    }
}
