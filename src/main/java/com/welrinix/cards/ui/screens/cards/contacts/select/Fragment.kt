/*
 * Lets the user pick an introduction recipient from a searchable, filterable, name-grouped
 * contacts list. A tap passes the row index to connectionSelected. Once selectedConnection holds a
 * non-null connection, the screen navigates to the introduce step. The selection is cleared in
 * initViews and again in every onResume, so coming back to this screen does not re-navigate on a
 * leftover selection.
 */
package com.welrinix.cards.ui.screens.cards.contacts.select

import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.ui.screens.cards.contacts.ViewModel
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.MyActionBar
import com.welrinix.cards.ui.views.contacts_list.ContactsList
import com.welrinix.cards.utils.Analytics

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_select_recipient,
    R.string.auto_selectRecipientTitle,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.IntroduceRecipient,
) {

    override fun initViews() {
        requireView().findViewById<MyActionBar>(R.id.actionBar).setup(
            getString(R.string.auto_selectRecipientTitle),
            AppBarIconOption.CROSS_CLOSE(this::close)
        )

        requireView().findViewById<ContactsList>(R.id.contacts).apply {
            setSwipeRefreshEnabled(false)
            setFilterVisible(true)
            groupByName()
            setSearchVisible(true)
            onClickListener { connectionClick(it!!) }
            hideActionBar()
            hideTopButtons()
        }

        viewModel.clearSelection()
        // clearSelection runs before selectOrExportReady, so any selection that call makes from
        // the arguments is not wiped.
        viewModel.selectOrExportReady(arguments)
    }

    override fun initObservers() {
        viewModel.selectedConnection.observe(this, ::observeOnSelectedConnection)
        viewModel.operationConnectionsForIntroduce.observe(this, ::observeOnConnectionsForIntroduce)
    }

    private fun observeOnConnectionsForIntroduce(connections: Array<API_Connection>) {
        requireView().findViewById<ContactsList>(R.id.contacts).setData(connections)
    }

    private fun observeOnSelectedConnection(connection: API_Connection?) {
        // A null value, such as the one clearSelection produces, causes no navigation.
        connection ?: return
        nav.navigate(R.id.action_select_recipient_to_introduce)
    }

    override fun onResume() {
        // The selection is cleared before super.onResume so a stale connection cannot trigger the
        // navigation observer again.
        viewModel.clearSelection()
        super.onResume()
    }

    private fun connectionClick(index: Int) {
        viewModel.connectionSelected(index)
    }

}
