/*
 * Shows the user's cards in a pager and up to seven read-only phone or email rows taken from the
 * fragment arguments, and lets the user pick one card and one row. Picks are passed straight to
 * the ViewModel through cardSelected and selected. The send button calls ViewModel.send. When the
 * connection request succeeds, the fragment logs an event, shows a snackbar and pops back to the
 * scan destination. The fields array, the radio tags and the ViewModel's fieldsData all share the
 * same index, 0 to 6.
 */
package com.welrinix.cards.ui.screens.cards.send_card_back

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_NAME
import com.welrinix.base.ARG_PHONES_OR_EMAILS
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.setBackgroundColorResource
import java.util.concurrent.TimeUnit

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_send_card_back,
    titleId = R.string.deprecated_title_empty,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.SendCardAfterScan
) {

    /**
     * Built on first access, so it must be touched only while the view exists; requireView throws
     * otherwise. Position in this array is the index stored in each radio's tag.
     */
    val fields: Array<View> by lazy {
        arrayOf(
            this.requireView().findViewById<View>(R.id.field1),
            this.requireView().findViewById<View>(R.id.field2),
            this.requireView().findViewById<View>(R.id.field3),
            this.requireView().findViewById<View>(R.id.field4),
            this.requireView().findViewById<View>(R.id.field5),
            this.requireView().findViewById<View>(R.id.field6),
            this.requireView().findViewById<View>(R.id.field7)
        )
    }

    /**
     * All rows start hidden and not editable. They are revealed only by observeOnData. Each
     * radio's tag is set to its row index, which select later reads back.
     */
    override fun initViews() {
        this.viewModel.viewReady(arguments)

        this.fields.forEachIndexed { index, view ->
            val edit = view.findViewById<TextInputEditText>(R.id.edit)
            // Disabled so a value can only be chosen, not edited.
            edit.isEnabled = false
            view.visible(false)
            val radio = view.findViewById<ImageView>(R.id.radio_button)
            radio.tag = index
        }

        this.requireView().findViewById<MyCardsPager>(R.id.pager).styleLight()
        // Each page selection overwrites the ViewModel's selected card id.
        this.requireView().findViewById<MyCardsPager>(R.id.pager)
            .setOnCardSelectedListener {
                this.viewModel.cardSelected(it)
            }
    }

    override fun onResume() {
        super.onResume()
        // Sets the close icon on the main thread 100 ms after resume; the timer subscription is
        // added to obsTimer.
        this.obsTimer += Observable.timer(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe {
                activity.setLeftAppBarIcon(R.drawable.ic_close_accent_24dp)
            }
    }

    override fun initActions() {
        val send = this.requireView().findViewById<Button>(R.id.button_send)
        send.setOnClickListenerWithLogging { this.viewModel.send() }

        // Every radio shares the same handler; the row is told apart by its tag.
        this.fields.forEach {
            it.findViewById<ImageView>(R.id.radio_button)
                .setOnClickListener(this::select)
        }
    }

    override fun initObservers() {
        this.viewModel.cards.observe(this, this::observeOnCards)
        this.viewModel.fieldsData.observe(this, this::observeOnData)
        this.viewModel.connection.observe(this, this::observeOnConnection)
    }

    private fun observeOnData(data: Array<String>) {
        // take(7) keeps the index within the seven rows. For example, 3 entries show rows 0 to 2
        // and leave rows 3 to 6 hidden, and a 9th entry is dropped.
        data.take(7).forEachIndexed { index, it ->
            val view = this.fields[index]
            view.visible(true)
            this.fields[index].findViewById<TextInputEditText>(R.id.edit).setText(it)
        }

        // Row 0 is auto-selected so the ViewModel holds a value even if the user never taps. This
        // happens even when data is empty, in which case row 0's current text is reported.
        this.fields[0].findViewById<ImageView>(R.id.radio_button)
            .also(this::select)
    }

    /**
     * Turns every radio off, then turns on the tapped one. It reports the text of the row at the
     * radio's tag; for example, tag 2 reports field3's text. Views other than ImageView are
     * ignored.
     */
    private fun select(radio: View) {
        if (radio is ImageView) {
            this.fields.forEach {
                it.findViewById<ImageView>(R.id.radio_button)
                    .setImageResource(R.drawable.rd_ic_radio_button_off)
            }
            radio
                .setImageResource(R.drawable.rd_ic_radio_button_on)
            this.viewModel.selected(
                this.fields[radio.tag as Int]
                    .findViewById<TextInputEditText>(R.id.edit)
                    .text.toString()
            )
        }
    }

    private fun observeOnCards(request: Request<Array<API_Card>>) {
        // Only the DONE state fills the pager, and its data is asserted non-null; other states are
        // not handled here.
        if (request.state == RequestState.DONE) {
            this.requireView().findViewById<MyCardsPager>(R.id.pager)
                .setData(request.data!!, this.childFragmentManager)
        }
    }

    private fun observeOnConnection(request: Request<API_Connection>) {
        // The lambda is the success callback for the connection request.
        observeOnUiState(request, {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.scanned_card_connected)
            messageCardSend()
            // With inclusive set to false, the scan destination stays on the stack and becomes the
            // top entry.
            this.nav.popBackStack(R.id.scan, false)
        })
    }

    private fun messageCardSend() {
        // Anchored to the CoordinatorLayout with id snackbarLayout, with its background recoloured
        // to the accent colour.
        val snackbar = Snackbar.make(
            requireView().findViewById<CoordinatorLayout>(R.id.snackbarLayout),
            R.string.auto_yourCardSentNotificationText,
            Snackbar.LENGTH_SHORT
        )

        val snackbarLayout = snackbar.view
        snackbarLayout.setBackgroundColorResource(R.color.RD_accent)

        snackbar.show()
    }

    companion object {
        fun newInstance(
            connectionId: Int,
            name: String,
            phonesEmails: List<String>
        ): Fragment {
            return Fragment().apply {
                // Uses the same keys that ViewModel.viewReady reads. The list becomes an array
                // because it is read back with getStringArray.
                this.arguments = bundleOf(
                    ARG_CONNECTION_ID to connectionId,
                    ARG_NAME to name,
                    ARG_PHONES_OR_EMAILS to phonesEmails.toTypedArray()
                )
            }
        }
    }
}
