package com.welrinix.cards.ui.screens.cards.contacts

import android.Manifest
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welrinix.base.ARG_ACTION_CREATE_CONTACT
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_IDS
import com.welrinix.base.ARG_SELECT_RECIPIENT
import com.welrinix.base.BaseFragment
import com.welrinix.base.delayed
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.AnimatorHideDownByHeightSymmetrical
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.rxkotlin.plusAssign
import kotlinx.android.synthetic.main.fragment_contacts.*
import org.jetbrains.anko.alert
import java.util.concurrent.TimeUnit

/**
 * Hands the layout, title, menu, view model class and analytics screen to BaseFragment, which the
 * fragment relies on for activity, nav, viewModel, menu and obs.
 */
class Fragment : BaseFragment<ViewModel>(
    layout,
    R.string.auto_contactsTitle,
    R.menu.menu_contacts,
    ViewModel::class.java,
    screenName = Analytics.Screen.Contacts
) {
    /**
     * Menu items cached in onCreateOptionsMenu; they stay null until the menu exists, so every
     * write to them goes through ?.
     */
    private var optionAdd: MenuItem? = null
    private var optionSetTag: MenuItem? = null
    private var optionDone: MenuItem? = null
    private var optionSelectAll: MenuItem? = null
    private var optionExport: MenuItem? = null
    private var optionDelete: MenuItem? = null
    private var firstFindEventSent =
        false // set once the first contact found by scrolling is clicked. On the first click a firebase event is sent that the contact was found by scrolling

    private var bottomButtonsAnimator: AnimatorHideDownByHeightSymmetrical? =
        null // animator to hide or show the bottom buttons
    private var wasContactsSetup = false
    /**
     * Last requested bottom mode; bottomMode() itself works only from its argument.
     */
    private var bottomMode = BottomMode.BOTTOM_MODE_NORMAL
    private var menuAddSelectVisible = true
    private var menuDoneVisible = false
    private var menuSelectAllVisible = false

    companion object {
        /**
         * Kept in the companion because the superclass constructor call cannot read instance
         * members of the object being built.
         */
        private val layout = R.layout.fragment_contacts
    }

    /**
     * With enabled true, add, set tag, export and delete are shown while done and select all are
     * hidden; false gives the reverse. Invalidating the menu makes onCreateOptionsMenu run again,
     * which applies the flags.
     */
    private fun selectModeAwailable(enabled: Boolean) {
        menuAddSelectVisible = enabled
        menuDoneVisible = !enabled
        menuSelectAllVisible = !enabled
        activity.invalidateOptionsMenu() // invoke option menu creation
    }

    /**
     * Sets up the list callbacks, the bottom bar animator and the loading state. It also starts
     * the analytics timer that connectionClick stops on the first click.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        // setup options menu visibility flags
        selectModeAwailable(true)

        activity.setKeyboardModePan() // set adjustPan keboard mode

        val bottomLayout = requireView().findViewById<FrameLayout>(R.id.bottom_lay_delete_export_intro)
        bottomButtonsAnimator = AnimatorHideDownByHeightSymmetrical(bottomLayout, 300L)

        // attach swipe to refresh
        contacts.setSwipeRefreshEnabled(
            true,
            {
                // start refresh callback
                activityNullable?.setLoadingState(R.string.deprecated_connecting, false)
            },
            {
                // end refresh callback
                activityNullable?.releaseLoadingState {
                    // Runs once the loading state is released, so the menu items get their current
                    // visibility again.
                    fixMenuVisibility()
                }
            }
        )
        contacts.setNonStickySwipeToRefresh()

        // update filter UI visibility
        contacts.setFilterVisible(true)

        contacts.setSearchVisible(true)
        // attach contacts click listener
        contacts.onClickListener { connectionClick(it!!) }

        // The first update passes false; its callback sets the title from the count and then
        // starts a second update with true. That second update ends in
        // contactsCountUpdatedFromForceUpdate, which releases the loading state set below.
        contacts.update(false, {
            contactsCountUpdated(it)
            // force update
            contacts.update(true, contactsCountUpdatedFromForceUpdate, true)
        })

        // Stays until contactsCountUpdatedFromForceUpdate or the swipe end callback releases it.
        activity.setLoadingState(R.string.deprecated_connecting, false)

        // on selection mode entered
        contacts.onSelectionModeEnteredByLongClick {
            // A long press enters selection mode directly, not through viewModel.setSelectionMode.
            // The title and buttons are then refreshed after a 100 ms delay.
            this@Fragment.observeOnSelectionMode(true)
            delayed(100L) {
                updateButtonsStateForSelection()
                updateTitle(true, contacts.selectedIds().size)
            }
        }
        // bind listener for 'Add manually'
        contacts.setOnAddNewContact { this@Fragment.actionManual() }
        // bind listener for 'Add from QR code'
        contacts.setOnScanNewContact { this@Fragment.actionScan() }
        // bind listener for 'Export'
        contacts.setCallbackAskExport {
            // The list's export and delete prompts first pick the action that button_action will
            // run, then enter selection mode.
            updateActionWithSelectedButton(ActionWithSelectedMode.EXPORT)
            this.actionSelect()
        }
        // bind listener for 'Delete'
        contacts.setCallbackAskDelete {
            updateActionWithSelectedButton(ActionWithSelectedMode.DELETE)
            this.actionSelect()
        }
        // bind listener for clearing the selection mode
        contacts.setCallbackClearSelectionMode {
            // Leaving selection mode goes through the view model, so the observer in initObservers
            // runs observeOnSelectionMode(false).
            this@Fragment.viewModel.setSelectionMode(false)
        }
        // give the list a reference to this fragment
        contacts.fragmentRef = this

        // Set only after every list callback above is bound.
        wasContactsSetup = true

        // start timing
        Analytics.startTimingFirebase(Analytics.FirebaseEventName.contact_find_by_scrolling)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        optionAdd = menu.findItem(R.id.menu_add)
        optionSetTag = menu.findItem(R.id.menu_set_tag)
        optionExport = menu.findItem(R.id.menu_export)
        optionDelete = menu.findItem(R.id.menu_delete)
        optionSelectAll = menu.findItem(R.id.menu_select_all)
        optionDone = menu.findItem(R.id.menu_done)

        if(!App.FEATURE_FLAG_MASSIVE_SET_TAG){
            optionSetTag?.isVisible = false
        }

        // Runs on each menu rebuild, so the flags set by selectModeAwailable take effect here.
        fixMenuVisibility()
    }

    /**
     * Applies the stored flags to the cached items. Before the menu exists every ?. call skips,
     * and the next onCreateOptionsMenu applies them instead.
     */
    fun fixMenuVisibility() {
        optionAdd?.isVisible = menuAddSelectVisible
        // Set tag needs both browse mode and the feature flag, for example flag off with browse
        // mode on still hides it.
        optionSetTag?.isVisible = menuAddSelectVisible && App.FEATURE_FLAG_MASSIVE_SET_TAG
        optionExport?.isVisible = menuAddSelectVisible
        optionDelete?.isVisible = menuAddSelectVisible
        optionSelectAll?.isVisible = menuSelectAllVisible
        optionDone?.isVisible = menuDoneVisible

        if (!App.FEATURE_FLAG_CONTACTS_FILTER_BY_CARD) {
            menu?.findItem(R.id.menu_filters)?.isVisible = false
        }
    }

    /**
     * Set tag, export and delete do not act at once: they pick the bulk action and enter selection
     * mode, and the action runs later from button_action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add -> {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_list_add_manually_action)
                actionManual()
                return true
            }
            R.id.menu_select_all -> {
                contacts.selectAllOrNone()
                return true
            }
            R.id.menu_set_tag -> {
                updateActionWithSelectedButton(ActionWithSelectedMode.SET_TAG)
                this.actionSelect()
                return true
            }
            R.id.menu_export -> {
                updateActionWithSelectedButton(ActionWithSelectedMode.EXPORT)
                this.actionSelect()
                return true
            }
            R.id.menu_delete -> {
                updateActionWithSelectedButton(ActionWithSelectedMode.DELETE)
                this.actionSelect()
                return true
            }
            R.id.menu_filters -> {
                contacts.showHideFilters()
                return true
            }
            R.id.menu_done -> {
                // Goes through the view model, so the selectionMode observer restores the browse
                // menu and bottom area.
                viewModel.setSelectionMode(false)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * shows "Add" dialog
     */
    private fun showAddDialog() {
        val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_contacts_add, null)
        // Throws when the fragment has no context, so this must only run while attached.
        val dialog = BottomSheetDialog(context ?: throw NullPointerException())
        dialog.setContentView(view)
        dialog.show()

        // Runs the chosen action first and only then dismisses the sheet.
        val closeDialogWith = { action: () -> Unit ->
            action.invoke()
            dialog.dismiss()
        }
        // bind listeners
        view.findViewById<TextView>(R.id.option_scan)
            .setOnClickListenerWithLogging {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_list_scan_paper_card_action)
                closeDialogWith { actionScan() }
            }
        view.findViewById<TextView>(R.id.option_manual)
            .setOnClickListenerWithLogging {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_list_add_manually_action)
                closeDialogWith { actionManual() }
            }

    }


    /**
     * Binds the listeners of the add, selection action and bottom buttons
     */
    override fun initActions() {

        requireView().findViewById<Button>(R.id.button_add).setOnClickListenerWithLogging {
            this.actionAdd()
        }
        // bind selection button action
        requireView().findViewById<Button>(R.id.button_action).setOnClickListenerWithLogging {
            // Runs the action chosen earlier by updateActionWithSelectedButton; with no action
            // chosen (null) a tap does nothing.
            when (actionWithSelected) {
                ActionWithSelectedMode.SHARE -> actionIntro()
                ActionWithSelectedMode.SET_TAG -> actionSetTag()
                ActionWithSelectedMode.EXPORT -> actionExport()
                ActionWithSelectedMode.DELETE -> actionDelete()
                else -> {}
            }
        }
        // bind delete button action
        requireView().findViewById<Button>(R.id.button_delete)
            .setOnClickListenerWithLogging {
                // Each bottom button calls its action, and every action checks through
                // checkSelected that something is selected before it goes on.
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_list_delete_action)
                this.actionDelete()
            }

        // bind set tag button action
        requireView().findViewById<Button>(R.id.button_set_tag).setOnClickListenerWithLogging {
            actionSetTag()
        }

        // bind export button action
        requireView().findViewById<Button>(R.id.button_export)
            .setOnClickListenerWithLogging {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_list_export_action)
                actionExport()
            }

        // on selection change update the title and the bottom buttons
        contacts.onSelectedListener {
            updateTitle(true, contacts.selectedIds().size)
            updateButtonsStateForSelection()
        }
        // disable taps from passing to plate view
        val bottomLayout = requireView().findViewById<FrameLayout>(R.id.bottom_lay_delete_export_intro)
        bottomLayout.setOnClickListenerWithLogging { }
    }

    /**
     * Enables the bottom buttons when something is selected, unless all are disabled or forced enabled
     */
    private fun updateButtonsStateForSelection(
        allOut: Boolean = false,
        forceActive: Boolean = false
    ) {
        val accentColor = resources.getColor(R.color.RD_accent)
        val grayColor = resources.getColor(R.color.RD_gray)

        // A null list or null id list counts as nothing selected.
        val selectedSome = (contacts?.selectedIds()?.size ?: 0) > 0

        val buttons = arrayOf(
            requireView().findViewById<Button>(R.id.button_delete),
            requireView().findViewById<Button>(R.id.button_export),
            requireView().findViewById<Button>(R.id.button_set_tag),
            requireView().findViewById<Button>(R.id.button_action)
        )
        // Set tag's visibility follows the feature flag, whatever the selection is.
        requireView().findViewById<Button>(R.id.button_set_tag)
            .visible(App.FEATURE_FLAG_MASSIVE_SET_TAG)

        // Enabled is (!allOut && selectedSome) || forceActive. For example, two selected with
        // defaults enables all four; none selected disables them unless forceActive is true.
        buttons.forEach {
            it.isEnabled = !allOut && selectedSome || forceActive
        }
    }

    /**
     * Null hides button_action; any other mode shows it with the matching label. Delete uses the
     * red text selector and the others the light one.
     */
    private fun updateActionWithSelectedButton(newMode: ActionWithSelectedMode?) {
        actionWithSelected = newMode

        if (actionWithSelected == null) {
            requireView().findViewById<Button>(R.id.button_action).visible(false)
        } else {
            requireView().findViewById<Button>(R.id.button_action).visible(true)
            when (actionWithSelected) {
                ActionWithSelectedMode.SHARE -> {
                    requireView().findViewById<Button>(R.id.button_action)
                        .setText(resources.getString(R.string.auto_introduceAction))
                    requireView().findViewById<Button>(R.id.button_action).setTextColor(
                        resources.getColorStateList(
                            R.drawable.rd_selector_button_light_text_color
                        )
                    )
                }
                ActionWithSelectedMode.SET_TAG -> {
                    requireView().findViewById<Button>(R.id.button_action)
                        .setText(resources.getString(R.string.auto_setTagAction))
                    requireView().findViewById<Button>(R.id.button_action).setTextColor(
                        resources.getColorStateList(
                            R.drawable.rd_selector_button_light_text_color
                        )
                    )
                }
                ActionWithSelectedMode.EXPORT -> {
                    requireView().findViewById<Button>(R.id.button_action)
                        .setText(resources.getString(R.string.auto_exportAction))
                    requireView().findViewById<Button>(R.id.button_action).setTextColor(
                        resources.getColorStateList(
                            R.drawable.rd_selector_button_light_text_color
                        )
                    )
                }
                ActionWithSelectedMode.DELETE -> {
                    requireView().findViewById<Button>(R.id.button_action)
                        .setText(resources.getString(R.string.auto_delete))
                    requireView().findViewById<Button>(R.id.button_action).setTextColor(
                        resources.getColorStateList(
                            R.drawable.rd_selector_button_light_text_color_red
                        )
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * state of actions with the selected cards
     */
    private var actionWithSelected: ActionWithSelectedMode? = null


    /**
     * selectionMode drives the mode switch and contactsDeletedAction reports the outcome of
     * deleteContacts.
     */
    override fun initObservers() {
        viewModel.selectionMode.observe(this, this::observeOnSelectionMode)
        viewModel.contactsDeletedAction.observe(
            this,
            this::observeOnContactsDeleted
        )
    }

    /**
     * Once the delete request is done, the list is reloaded and selection mode and the bottom bar
     * are reset. The done message is passed along to observeOnUiState.
     */
    private fun observeOnContactsDeleted(request: Request<Unit>) {
        observeOnUiState(
            request = request,
            doneAction = {
                contacts.update(true, contactsCountUpdated)
                contacts.setSelectionMode(false)
                observeOnSelectionMode(false)
                bottomMode(BottomMode.BOTTOM_MODE_NORMAL)
            },
            gracefulDoneMessage = R.string.auto_doneAction
        )
    }

    override fun onResume() {
        // The view model is told before the base class handles resume.
        viewModel.onResume()
        super.onResume()
    }


    /**
     * Called when the second update in initViews ends. It releases the loading state, sets the
     * title with null counted as 0, and asks about sync only when at least one contact exists.
     * Then it tells the view model.
     */
    private val contactsCountUpdatedFromForceUpdate: (Int?) -> Unit = {
        activityNullable?.releaseLoadingState { fixMenuVisibility() }
        updateTitle(false, it ?: 0)
        if ((it ?: 0) > 0) {
            Sync.askForSyncSettingIfNot(activity, this)
        }
        viewModel.contactsUpdated()
    }
    /**
     * Also starts the enter transition that onViewCreated postponed, so the screen shows once the
     * first count arrives.
     */
    private val contactsCountUpdated: (Int?) -> Unit = {
        updateTitle(false, it ?: 0)
        startPostponedEnterTransition()
    }

    /**
     * In selection mode the title is "N selected", for example "3 selected". Otherwise search mode
     * uses the found plural, a count of 0 gives an empty title and other counts use the contacts
     * plural.
     */
    fun updateTitle(selectionMode: Boolean, count: Int) {
        val title = if (selectionMode) {
            "$count selected"
        } else if (contacts.getSearchMode()) {
            resources.getQuantityString(R.plurals.n_found, count, count)
        } else if (count == 0) {
            ""
        } else {
            resources.getQuantityString(R.plurals.n_contacts, count, count)
        }
        contacts.setTitle(title)
        fixMenuVisibility() // update menu items visibility
    }

    /**
     * Entering selection mode switches the menu to done and select all and shows the bottom action
     * area. Leaving it clears the chosen action, reloads the list and restores the browse menu and
     * bottom area. The list's own selection state is set last in both cases.
     */
    fun observeOnSelectionMode(value: Boolean) {
        if (value) {
            selectModeAwailable(false)
            bottomMode(BottomMode.BOTTOM_MODE_SELECT)
        } else {
            updateActionWithSelectedButton(null)
            contacts.update(false, contactsCountUpdated)
            selectModeAwailable(true)
            bottomMode(BottomMode.BOTTOM_MODE_NORMAL)
        }
        contacts.setSelectionMode(value)
    }

    /**
     * Only the first click made outside search mode stops the timer started in initViews and logs
     * the find-by-scrolling event. Clicks in search mode leave the flag unset, so a later plain
     * click can still log it.
     */
    private fun connectionClick(connection: Int) {
        if (!firstFindEventSent) { // if first adapter click, log scroll find event
            if (!contacts.getSearchMode()) {
                Analytics.yieldTimingFirebase(Analytics.FirebaseEventName.contact_find_by_scrolling)
                Analytics.logEventFirebase(
                    Analytics.FirebaseEventName.contact_find_by_scrolling
                )
                firstFindEventSent = true // set sent flag to exclude future clicks
            }
        }
        nav.navigate(
            R.id.action_navigation_to_contact,
            bundleOf(ARG_CONNECTION_ID to connection)
        )
    }

    /**
     * Up navigation first leaves selection mode through the view model, when the list is in it
     * (entered by the menu or by a long press); otherwise it closes the screen as up does elsewhere.
     */
    override fun closeAsNavigateUp() {
        if (contacts.isSelectionMode()) viewModel.setSelectionMode(false) else super.closeAsNavigateUp()
    }

    /**
     * Switches what is shown at the bottom of the screen for the given mode
     */
    private fun bottomMode(newMode: BottomMode) {
        requireView()
            .findViewById<FrameLayout>(R.id.bottom_lay_delete_export_intro)
            .visible(false)

        when (newMode) {
            BottomMode.BOTTOM_MODE_NORMAL -> {
                contacts.setFilterVisible(true)
                DataRepository.navigationSetVisible.onNext(true)
            }
            BottomMode.BOTTOM_MODE_SELECT -> {
                contacts.setFilterVisible(false)
                requireView()
                    .findViewById<FrameLayout>(R.id.bottom_lay_delete_export_intro)
                    .visible(true)
                DataRepository.navigationSetVisible.onNext(false)
            }
            BottomMode.BOTTOM_MODE_ADD -> {
                DataRepository.navigationSetVisible.onNext(true)
            }
        }
    }

    /**
     * Returns false silently outside selection mode, and false with a toast when nothing is
     * selected. The bulk actions below proceed only on true.
     */
    private fun checkSelected(): Boolean {
        if (!contacts.isSelectionMode()) return false

        if (contacts?.selectedIds()?.size == 0) {
            val toast = Toast.makeText(
                requireActivity(),
                R.string.deprecated_toast_nothing_selected,
                Toast.LENGTH_SHORT
            )
            toast.show()
            return false
        }
        return true
    }

    /**
     * Asks the user for confirmation and deletes the selected items
     */
    private fun actionDelete() {
        if (!checkSelected()) return
        askDeleteSelectedItems()
    }

    /**
     * Opens the set tag screen for the selected contacts
     */
    private fun actionSetTag() {
        if (!checkSelected()) return
        nav.navigate(
            R.id.action_navigation_to_set_tag,
            bundleOf(ARG_IDS to contacts.selectedIds())
        )
    }


    /**
     * Opens the export screen for the selected contacts
     */
    private fun actionExport() {
        if (!checkSelected()) return
        nav.navigate(
            R.id.action_navigation_to_export, bundleOf(
                ARG_IDS to contacts.selectedIds()
            )
        )
    }

    /**
     * Opens the recipient selection to introduce the selected contacts
     */
    private fun actionIntro() {
        if (!checkSelected()) return
        nav.navigate(
            R.id.action_navigation_to_select_recipient,
            bundleOf(
                ARG_SELECT_RECIPIENT to true,        // define that we want to select recipient
                ARG_IDS to contacts.selectedIds()
            )
        )
    }

    /**
     * The contacts are deleted only on the positive button, using the ids selected at that moment;
     * the result arrives through contactsDeletedAction.
     */
    private fun askDeleteSelectedItems() {
        requireActivity().alert {
            titleResource = R.string.auto_confirmDeletionTitle
            message = ""
            positiveButton(R.string.auto_delete) {
                viewModel.deleteContacts(contacts.selectedIds())
            }
            negativeButton(R.string.auto_cancel) {}
        }.show()
    }

    /**
     * Switches the bottom of the screen to the add mode
     */
    private fun actionAdd() {
        // Sets the add bottom mode, which only shows the app navigation, and then opens the add
        // sheet.
        bottomMode(BottomMode.BOTTOM_MODE_ADD)
        showAddDialog()
    }

    // enters the selection mode
    private fun actionSelect() {
        // Goes through the view model so the observer applies the mode. The title starts at "0
        // selected", and the buttons take their state from the current selection.
        viewModel.setSelectionMode(true)
        updateTitle(true, 0)
        updateButtonsStateForSelection()
    }

    fun actionScan() {
        // The subscription is added to obs. If camera permission is granted it opens the scan
        // screen; otherwise it shows an alert that can only be closed with OK.
        obs +=
            RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe {
                    if (it) {
                        nav.navigate(R.id.action_navigation_to_scan)
                    } else {
                        requireActivity().alert {
                            messageResource = R.string.deprecated_message_need_camera_permission
                            positiveButton(R.string.auto_ok) {}
                            isCancelable = false
                        }.show()
                    }
                }
    }

    fun actionManual() {
        // Opens the add or edit screen with the flag that marks it as creating a new contact.
        nav.navigate(
            R.id.action_navigation_to_addedit,
            bundleOf(ARG_ACTION_CREATE_CONTACT to true)
        )
    }

    /**
     * Postpones the enter transition until the contacts count is updated, for at most two seconds
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The postponed transition starts either when contactsCountUpdated calls
        // startPostponedEnterTransition or after the two-second timeout.
        postponeEnterTransition(2, TimeUnit.SECONDS)
    }

    /**
     * Used to define what we're showing at the bottom of the screen
     */
    enum class BottomMode {
        /**
         * Normal is browsing, select shows the bulk action area, and add is set while the add
         * sheet is open.
         */
        BOTTOM_MODE_NORMAL,
        BOTTOM_MODE_SELECT,
        BOTTOM_MODE_ADD
    }

}
