/*
 * Shows the contacts chosen on the shared contacts ViewModel in a list with sorting by name, no
 * refresh, search, filter or top elements, and items the user can remove. Setup hands the fragment
 * arguments to selectOrExportReady. Each array emitted by operationConnections replaces the list
 * data and retitles the screen by its size. The set-tag button goes on only when the location view
 * holds a tag.
 */
package com.welrinix.cards.ui.screens.cards.contacts.set_tag

import android.widget.Button
import android.widget.Toast
import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.screens.cards.contacts.ViewModel
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.ui.views.contacts_list.ContactsList
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_set_tag,
    R.string.deprecated_set_tag,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.ExportContacts
) {

    override fun initViews() {
        requireView().findViewById<ContactsList>(R.id.contacts).apply {
            sortByName()
            setSwipeRefreshEnabled(false)
            setFilterVisible(false)
            setSearchVisible(false)
            onClickListener{
            }
            setTopDividerVisible(false)
            hideTopElements()
            setItemsRemovable()
        }

        // Runs after the list is configured, so the shared ViewModel receives the fragment
        // arguments only once the list is set up.
        viewModel.selectOrExportReady(arguments)
    }

    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_set_tag).setOnClickListenerWithLogging {
            exportSelected()
        }
    }

    override fun initObservers() {
        viewModel.operationConnections.observe(
            this,
            ::observeOnOperationConnections
        )

    }

    /**
     * With every update of the list
     * Update the fragments's label
     */
    private fun observeOnOperationConnections(connections: Array<API_Connection>) {
        requireView().findViewById<ContactsList>(R.id.contacts).setData(connections)
        // The size picks the plural form and fills its number, so three connections select the
        // plural string's "other" form with 3 inserted.
        activity.setTitleString(resources.getQuantityString(R.plurals.label_set_tag_to_n_contacts, connections.size, connections.size))
        // Hides the filter again after each data update, as initViews already did.
        requireView().findViewById<ContactsList>(R.id.contacts).setFilterVisible(false)
    }

    /** Called when the user taps the set tag button */
    private fun exportSelected() {
        //Test if the location tag is valid
        if (!testTagEntered()) return

        Toast.makeText(requireActivity(), "//TODO: set tag (waiting for server request)", Toast.LENGTH_SHORT).show()
    }

    private fun testTagEntered(): Boolean {
        // isNullOrEmpty rejects both a null and an empty tag, while a tag of only spaces still
        // passes.
        val isInputValid = !requireView().findViewById<LocationView>(R.id.location_view).getLocationTag().isNullOrEmpty()

        return isInputValid
    }


}
