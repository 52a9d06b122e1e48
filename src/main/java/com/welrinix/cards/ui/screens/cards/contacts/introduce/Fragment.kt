/*
 * Shows the screen that completes an introduction: a read-only list of connections, a note field
 * and a button that sends the introduction through the contacts ViewModel. initViews reads the
 * connection the ViewModel currently holds as selected, once, and uses its contact for the title
 * and note hint. The button passes the note text to introduceThem. The introduced observer then
 * logs an analytics event, shows a snackbar and pops the back stack. The operationConnections
 * observer feeds the list.
 */
package com.welrinix.cards.ui.screens.cards.contacts.introduce

import android.widget.Button
import android.widget.FrameLayout
import androidx.navigation.contains
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.screens.cards.contacts.ViewModel
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.MyActionBar
import com.welrinix.cards.ui.views.contacts_list.ContactsList
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_introduce,
    R.string.auto_introduceAction,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.IntroduceCompletion,
) {

    override fun initViews() {
        requireView().findViewById<MyActionBar>(R.id.actionBar).setup(
            "",
            AppBarIconOption.BACK(this::close)
        )

        // The hint is cleared first because fillCardData sets it only when a contact exists, so
        // with no selection the hint stays empty.
        requireView().findViewById<TextInputLayout>(R.id.lay_note).hint = ""

        requireView().findViewById<ContactsList>(R.id.contacts).apply {
            sortByName()
            setSwipeRefreshEnabled(false)
            setFilterVisible(false)
            setSearchVisible(false)
            // The empty handler leaves rows unresponsive to taps on this screen.
            onClickListener { }
            hideTopElements()
        }

        // This is a one-time read of the current value, so later changes to selectedConnection do
        // not update the title or hint.
        val connection = viewModel.selectedConnection.value
        fillCardData(connection?.contact)
    }

    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_introduce).setOnClickListenerWithLogging {
            // The text is read at click time and passed as-is, so a blank field sends an empty
            // note.
            val note = requireView().findViewById<TextInputEditText>(R.id.note).text.toString()
            viewModel.introduceThem(note)
        }
    }

    override fun initObservers() {
        viewModel.operationConnections.observe(this, ::observeOnOperationConnections)
        viewModel.introduced.observe(this, ::observeOnIntroduced)
    }

    private fun observeOnIntroduced(request: Request<Unit>) {
        observeOnUiState(request, {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.introduce_contacts)
            Snackbar.make(
                activity.findViewById<FrameLayout>(R.id.activity_root),
                R.string.auto_cardWereSentNotification,
                Snackbar.LENGTH_SHORT
            ).show()
            // Go back to the contact screen when it is part of the graph
            if (nav.graph.contains(R.id.contact)) {
                // With inclusive set to false the contact destination stays on the stack and
                // becomes the visible screen.
                nav.popBackStack(R.id.contact, false)
            } else {
                // The fallback lands on my_cards, again kept on the stack.
                nav.popBackStack(R.id.my_cards, false)
            }
        })
    }

    private fun observeOnOperationConnections(connections: Array<API_Connection>) {
        requireView().findViewById<ContactsList>(R.id.contacts).setData(connections)
    }

    private fun fillCardData(contact: API_Card?) {
        // A null contact leaves both the title and the hint unchanged.
        contact ?: return
        val name = contact.name()
        // The title is built literally, so a contact named Ann gives "to Ann".
        activity.setTitleString("to ${contact.name()}")
        requireView().findViewById<TextInputLayout>(R.id.lay_note).hint = getString(R.string.auto_noteForPlaceholder, name)
    }

}
