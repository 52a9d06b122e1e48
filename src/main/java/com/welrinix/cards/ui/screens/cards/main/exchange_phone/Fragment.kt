/*
 * Lets the user send a connection exchange by name and phone number, with an optional pick of
 * which of their cards to use. The card picker is filled from the view model's cards request: in
 * initViews if the cards are already loaded, otherwise when that request reaches DONE. Pressing
 * send checks both fields, passes the values to the view model and swaps the send button for a
 * progress indicator. When connectionExchange reaches DONE, the screen closes and a snackbar
 * confirms the result.
 */
package com.welrinix.cards.ui.screens.cards.main.exchange_phone

import android.widget.FrameLayout

import com.welrinix.base.BaseFragment
import com.welrinix.base.check
import com.welrinix.base.errorNotEmpty
import com.welrinix.base.errorNotValidPhone
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.ui.views.snackbar.MySnackbar
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import kotlinx.android.synthetic.main.exchange_by_phone.view.*

import timber.log.Timber

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.exchange_by_phone,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.Cards
) {

    companion object {
        fun newInstance() = Fragment()
    }

    override fun initViews() {
        requireView().card_picker.style2Lines()
        // The cards may have loaded before observers are attached; a null value leaves the picker
        // empty until observeOnCards supplies data.
        setData(viewModel.cards.value?.data)
    }

    override fun initActions() {
        requireView().button_send.setOnClickListenerWithLogging {
            // The phone is validated only after the name passes, and the request goes out only
            // when both pass.
            if (requireView().name.check(listOf(::errorNotEmpty))) {
                if (requireView().phone.check(listOf(::errorNotEmpty, ::errorNotValidPhone))) {
                    val cardId = requireView().card_picker.currentItem()?.id
                    viewModel.exchangeByPhone(
                        requireView().name.text.toString(),
                        requireView().phone.text.toString(),
                        cardId ?: 0
                    )
                    requireView().button_send.visible(false)
                    requireView().progress.visible(true)
                }
            }
        }
    }

    override fun initObservers() {
        viewModel.connectionExchange.observe(this, this::observeOnConnectionExchange)
        viewModel.cards.observe(this, this::observeOnCards)
    }

    private fun observeOnCards(request: Request<Array<API_Card>>) {
        if (request.state == RequestState.DONE) {
            // The non-null assertion relies on a DONE request always carrying data.
            setData(request.data!!)
        }
    }

    private fun setData(data: Array<API_Card>?) {
        data?.let {
            requireView().card_picker.setData(it, childFragmentManager)

            // With fewer than two cards there is nothing to choose from
            if (it.size < 2) {
                requireView().label_connect_as.visible(false)
                requireView().card_picker.visible(false)
            }
        }
    }

    private fun observeOnConnectionExchange(request: Request<API_Connection>) {
        if (request.state == RequestState.DONE) {
            Timber.d("observeOnConnectionExchange - DONE!")
            // The snackbar is attached to the activity's root view rather than this fragment's
            // view, so it is still shown after close().
            close()
            MySnackbar.make(
                requireActivity().findViewById<FrameLayout>(R.id.activity_root),
                R.string.auto_youReceivedACardNotification
            ).show()
        }
    }
}
