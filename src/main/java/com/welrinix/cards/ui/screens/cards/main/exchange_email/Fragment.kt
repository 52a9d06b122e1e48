/*
 * Sends a connection request by name and email for one of the user's cards. The send button
 * validates both fields, reads the card chosen in the pager and asks the view model to connect.
 * The pager is filled from the card list the view model already holds and again from each finished
 * card request. A finished exchange closes the screen and shows a confirmation snackbar.
 */
package com.welrinix.cards.ui.screens.cards.main.exchange_email

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.base.BaseFragment
import com.welrinix.base.check
import com.welrinix.base.errorNotEmpty
import com.welrinix.base.errorNotValidEmail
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
import timber.log.Timber

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.exchange_by_email,
    viewModelClass = ViewModel::class.java, screenName = Analytics.Screen.Cards
){
    companion object {
        fun newInstance(): Fragment {
            return Fragment()
        }
    }

    override fun initViews() {

        requireView().findViewById<MyCardsPager>(R.id.card_picker).style2Lines()
        // Fills the pager from whatever card result the view model already holds; if none has
        // loaded yet, the value is null, setData does nothing, and the cards observer fills the
        // pager later.
        setData(viewModel.cards.value?.data)
    }

    override fun initActions() {

        requireView().findViewById<Button>(R.id.button_send).setOnClickListenerWithLogging{
            // Each check runs its listed validators on the field and returns true only when they
            // pass; the email is checked only after the name passes, so an empty name stops before
            // the email is validated.
            if(requireView().findViewById<TextInputEditText>(R.id.name).check(listOf(::errorNotEmpty))){
                if(requireView().findViewById<TextInputEditText>(R.id.email).check(listOf(::errorNotEmpty, ::errorNotValidEmail))){
                    // Falls back to card id 0 when the pager has no current item or that item has
                    // no id.
                    val selectedCardId = requireView().findViewById<MyCardsPager>(R.id.card_picker).currentItem()?.id?:0
                    viewModel.exchangeByEmail(
                        requireView().findViewById<TextInputEditText>( R.id.name).text.toString()
                        ,requireView().findViewById<TextInputEditText>( R.id.email).text.toString(),
                        selectedCardId
                    )
                    // Swaps the button for the progress bar while the exchange request runs; on
                    // DONE the observer closes the screen.
                    requireView().findViewById<Button>(R.id.button_send).visible(false)
                    requireView().findViewById<ProgressBar>(R.id.progress).visible(true)
                }
            }
        }

    }

    override fun initObservers() {
        viewModel.connectionExchange.observe(this) {
            observeOnConnectionExchange(it)
        }
        viewModel.cards.observe(this) {
            observeOnCards(it)
        }
    }

    private fun observeOnCards(request: Request<Array<API_Card>>) {
        // Only DONE is handled, and its data is taken as non-null at that point; other states
        // leave the pager unchanged.
        if(request.state == RequestState.DONE){
            setData(request.data!!)
        }
    }

    private fun setData(data: Array<API_Card>?) {

        if(data != null){
            // The pager always gets the data before any hiding, so with a single card it still
            // holds that card even when the label and picker are hidden.
            requireView().findViewById<MyCardsPager>(R.id.card_picker).setData(
                data,
                childFragmentManager
            )
            if(data.size < 2){// hide the card choice if there are fewer than 2 cards
                requireView().findViewById<TextView>(R.id.label_connect_as).visible( false)
                requireView().findViewById<MyCardsPager>(R.id.card_picker).visible(  false)
            }
        }
    }


    private fun observeOnConnectionExchange(request: Request<API_Connection>) {
        if(request.state == RequestState.DONE){
            Timber.d("observeOnConnectionExchange - DONE!")
            // Closes this screen first, then shows the confirmation on the root FrameLayout, which
            // is found through the activity rather than through this fragment's view.
            close()
            MySnackbar.make(requireActivity().findViewById<FrameLayout>(R.id.activity_root), R.string.auto_youReceivedACardNotification).show()
        }
    }
}
