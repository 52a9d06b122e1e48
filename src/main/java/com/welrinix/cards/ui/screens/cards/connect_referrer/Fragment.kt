/*
 * Shows the referrer's contact card with a button to connect back to that referrer. initViews asks
 * the view model to load the connection, and initObservers sends its two requests to handlers.
 * When the connection request is DONE, its contact goes into card_content as a large card. The
 * connect-back request is passed to the shared UI-state handling, which closes the screen when it
 * is done.
 */
package com.welrinix.cards.ui.screens.cards.connect_referrer

import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_connect_referrer.*

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_connect_referrer,
    titleId = R.string.auto_connectAction,
    viewModelClass = ViewModel::class.java
) {

    override fun initViews() {
        viewModel.viewReady()
        // The label reuses the title string, upper-cased in the default locale.
        button_view.text = getString(R.string.auto_connectAction).toUpperCase()
    }

    override fun initActions() {
        // The view model sends the request only when a card id and a referrer URL are both
        // present.
        button_view.setOnClickListenerWithLogging {
            viewModel.connectBackToReferrer()
        }
    }

    override fun initObservers() {
        viewModel.connection.observe(this, ::observeOnConnection)
        viewModel.referrerConnection.observe(this, ::observeOnReferrerConnection)
    }

    override fun onResume() {
        super.onResume()
        // Swap the app bar icon to a close icon shortly after the screen resumes
        obsTimer += Observable
            .timer(250, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { 
                // The timer fires once after 250 ms and is observed on the main thread because it
                // changes the activity's app bar.
                activity.setLeftAppBarIcon(R.drawable.ic_close_accent_24dp)
            }
    }

    private fun observeOnReferrerConnection(request: Request<API_Connection>) =
        observeOnUiState(
            request,
            doneAction = { close() },
            gracefulDoneMessage = R.string.deprecated_connected
        )

    private fun observeOnConnection(request: Request<API_Connection>) {
        // Other states are ignored, and the !! throws if a DONE request has no data or no contact.
        if (request.state == RequestState.DONE) {
            val contact =
                request.data?.contact!!

            // The card lives in the child manager, and replace keeps a single card fragment
            // in card_content however often DONE is delivered.
            val tran = childFragmentManager.beginTransaction()
            tran.replace(R.id.card_content, MyCardsPager.LargeCardFragment.newInstance(contact))
            tran.commit()
        }
    }
}
