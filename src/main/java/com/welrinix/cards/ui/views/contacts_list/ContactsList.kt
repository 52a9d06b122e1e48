/*
 * Shows the user's contacts in a RecyclerView and lets the user search them, filter them by one of
 * their own cards, group or sort them, and select several at once. The list is shown either flat,
 * through SimpleAdapter, or grouped by event date, name or location, through GroupsAdapter. Data
 * comes from DataRepository through update and updateData, which merge server and offline
 * connections. gotConnections then pushes the merged list into both adapters and keeps the full,
 * unfiltered list in contactsData for the chip counts. Search text goes to every adapter, but the
 * card filter goes only to the adapter on screen. The _isUpdating flag stops update from starting
 * a second load while one is still pending.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.widget.RxSearchView
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseAdapterItemType
import com.welrinix.base.BaseCustomView
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.base.customize
import com.welrinix.base.hideAnimated
import com.welrinix.base.positionAtCompanyOrName
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.AppBarTextOption
import com.welrinix.cards.ui.views.BigButton
import com.welrinix.cards.ui.views.MyActionBar
import com.welrinix.cards.ui.views.MyActionBarMenu
import com.welrinix.cards.ui.views.MyBottomSheet
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.SnappingLinearLayoutManager
import com.welrinix.cards.utils.monthShort
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import com.welrinix.cards.R
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import jp.wasabeef.glide.transformations.CropSquareTransformation
import jp.wasabeef.glide.transformations.MaskTransformation
import org.jetbrains.anko.dip
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import timber.log.Timber
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Inflates R.layout.view_contacts_list and wires the whole screen in init. The host then attaches
 * its behaviour through the setter methods: adding, scanning, exporting, deleting, clicks,
 * selection and refresh hooks. The host must set fragmentRef before the filter sheet can open. The
 * host drives loading with update.
 */
class ContactsList(context: Context, attrs: AttributeSet?) : BaseCustomView(context, attrs, R.layout.view_contacts_list) {

    // state

    internal var alertDialog: AlertDialog? = null

    private val STATE_SHOW_MODE = "STATE_SHOW_MODE"
    private val STATE_SCROLL = "STATE_SCROLL"

    /**
     * Backing store for the _isUpdating property near the end of the class, which logs every
     * change before writing here.
     */
    private var _isUpdatingInternal = false

    /**
     * When true, a swipe or a forced update never leaves the refresh spinner showing;
     * setNonStickySwipeToRefresh can only turn it on.
     */
    private var nonStickySwipeToRefresh = false
    /**
     * True while the search box holds any text. It is set by the query stream in init, and it
     * decides whether updateData calls onUpdated and whether a click is logged as a successful
     * search.
     */
    private var searchMode = false; private fun setSearchMode(searchMode: Boolean) { this.searchMode = searchMode }; fun getSearchMode() = this.searchMode
    private var selectionMode = false

    /**
     * The host fragment, which showFiltersDialog needs to build the bottom sheet. That method
     * throws a NullPointerException if this is still null.
     */
    var fragmentRef: BaseFragment<*>? = null

    private val HIGHLIGH_COLOR = getResources().getColor(R.color.main_accent)

    /**
     * The last full list of connections, before any search or card filter.
     * countOfConnectionsForCardId counts chips from it, and the action bar checks whether it is
     * empty.
     */
    private var contactsData = arrayOf<API_Connection>()

    /**
     * Starting data for GroupsAdapter: one group with an empty title and no items, used until the
     * first update replaces it.
     */
    private val testData = mutableListOf(ExpandableGroup("", emptyList<ContactItem>()))

    /**
     * One Glide request manager, bound to this view's context, shared by both avatar loaders
     * below.
     */
    private val glide = GlideApp.with(context)

    /**
     * The right-side overflow menu. Its entries are built in actionBarSetState(INITIAL), and
     * optionOpenMoreMenu toggles it.
     */
    private var moreMenu = MyActionBarMenu(
        isLeft = false
    )

    // listeners

    private var onStartRefreshing: () -> Unit = {}
    /**
     * Called when a load ends, whether it succeeds (through gotConnections) or fails (in the error
     * branch of updateData). setSwipeRefreshEnabled replaces this hook together with
     * onStartRefreshing.
     */
    private var onEndRefreshing: () -> Unit = {}
    private var onAddNewContact = {}
    private var onScanNewContact = {}
    private var callbackAskExport: () -> Unit = {}
    private var callbackAskDelete: () -> Unit = {}
    private var callbackClearSelectionMode: () -> Unit = {}

    /**
     * Card id that connections are filtered by; null means no filter, and -1 is the extra "not
     * linked to cards" entry added in initCards. Setting it applies the filter at once, but only
     * to the adapter on screen; gotConnections applies it again after each load.
     */
    var filterConnectionsByCardId: Int? = null
        set(value) {
            field = value
            this.currentAdapter?.filterWithCardId(field)
        }

    /**
     * Whether the filter bar under the search box should be shown. Apply sets it only when a card
     * is chosen; reset, the chip's close icon and showHideFilters clear it.
     */
    private var isFiltersShowing = false

    /**
     * Callback for the filtered count. update replaces it with the caller's onUpdated on each call
     * that actually starts a load.
     */
    internal var filteredCountUpdate : ((count: Int?) -> Unit)? = null

    /**
     * Shared by both adapters' count listeners, so the first two filtered-count reports in total,
     * from either adapter, are dropped. Only the third and later reach filteredCountUpdate.
     */
    internal var skipFirstFilter = 2

    /**
     * One row model for a card in a filter list: a label, a second text, the card id, whether it
     * is selected, and an avatar path.
     */
    inner class FilterCard(
        val title1: String,
        val title2: String,
        val cardId: Int,
        val isSelected: Boolean,
        val avatar: String?,
        override val swipeId: Int = -1,
        override val typeId: Int = 0,
    ) : BaseAdapterItemType

    /**
     * Binds a FilterCard into a row that shows two texts and a framed avatar.
     */
    inner class FilterCardVH(view: View) : BindableViewHolder<FilterCard>(view) {

        private var data: FilterCard? = null; private fun setData(data: FilterCard) { this.data = data }; fun getData() = this.data

        /**
         * The selection mark is only ever made visible here: an unselected card leaves
         * avatar_selection as the layout or an earlier bind left it.
         */
        override fun bind(data: FilterCard) = with(view) {
            this@FilterCardVH.setData(data)
            findViewById<TextView>(R.id.label).text = data.title1
            findViewById<TextView>(R.id.count).text = data.title2
            if (data.isSelected) {
                findViewById<ImageView>(R.id.avatar_selection).visible(true)
            }
            setCardAvatar(findViewById(R.id.avatar), data.avatar)
        }

    }

    /**
     * One button in the name jump dialog. The symbol ' ' is the blank padding cell that allSymbols
     * inserts.
     */
    class ShortcutNameItem(
        override val swipeId: Int = -1,
        override val typeId: Int = 0,
        val symbol: Char
    ) : BaseAdapterItemType

    /**
     * One letter button in the name jump dialog, which scrolls the main list to the group for that
     * letter.
     */
    inner class ShortcutNameVH(view: View) : BindableViewHolder<ShortcutNameItem>(view) {
        val contactsList get() = this@ContactsList

        override fun bind(data: ShortcutNameItem) = with(view) {
            findViewById<Button>(R.id.symbol).text = data.symbol.toString()
            // A blank padding cell scrolls the list to the very top and closes the dialog. A
            // letter cell first runs a non-forced update and looks up the group in the callback.
            findViewById<Button>(R.id.symbol).setOnClickListenerWithLogging {
                if (data.symbol == ' ') {
                    this@ContactsList.findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPositionFirst(0)
                    this@ContactsList.alertDialog?.dismiss()
                } else {
                    // The group position is looked up only after the update finishes, so it
                    // matches the freshly loaded groups. The dialog stays open when the position
                    // is 0 or below. The whole lookup is skipped if a load is already running, and
                    // also in search mode, because updateData calls onUpdated only outside search
                    // mode.
                    this@ContactsList.update(onUpdated = {
                        val pos = this@ContactsList.groupsAdapter.positionOfGroupWithChar(data.symbol)
                        if (pos > 0) {
                            this@ContactsList.findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPositionFirst(pos)
                            this@ContactsList.alertDialog?.dismiss()
                        }
                    })
                }
            }
        }
    }

    /**
     * One cell in the date jump dialog. A createdTs of 0 marks a blank padding cell that allDates
     * inserts.
     */
    class ShortcutDateItem(
            override val swipeId: Int = -1,
            override val typeId: Int = 0,
            val monthShort: String,
            val year: Int,
            val createdTs: Long
    ) : BaseAdapterItemType

    /**
     * One month cell in the date jump dialog. Tapping it closes the dialog at once, then scrolls
     * to that month's group once an update finishes.
     */
    inner class ShortcutDateVH(view: View) : BindableViewHolder<ShortcutDateItem>(view) {
        val contactsList get() = this@ContactsList

        override fun bind(data: ShortcutDateItem) = with(view) {
            findViewById<Button>(R.id.month).text = data.monthShort
            findViewById<TextView>(R.id.year).text = data.year.toString()
            // Padding cells are built with an empty month and year 0, so both labels are cleared
            // here instead of showing "0".
            if (data.createdTs == 0L) {
                findViewById<Button>(R.id.month).text = ""
                findViewById<TextView>(R.id.year).text = ""
            }

            findViewById<Button>(R.id.month).setOnClickListenerWithLogging {
                this@ContactsList.alertDialog?.dismiss()

                // Unlike the name cells, the dialog has already closed here. If no group lies
                // above position 0, or the update is skipped, nothing scrolls.
                this@ContactsList.update(onUpdated = {
                    val pos = this@ContactsList.groupsAdapter.positionOfGroupWithDate(data.monthShort, data.year)
                    if (pos > 0) {
                        this@ContactsList.findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPositionFirst(pos)
                    }
                })
            }
        }
    }

    /**
     * The user's cards plus one last entry with id -1, loaded once by initCards. The card chips in
     * the filter sheet and the filter bar chip are built from this list, and stay missing until it
     * arrives.
     */
    private var cardsList: List<API_Card>? = null

    /**
     * The current view mode. setShowMode writes it; showDialog and the filter sheet's sort chips
     * read it.
     */
    private var currentMode = ShowMode.MODE_GROUP_BY_DATE
    private val simpleAdapter = SimpleAdapter(activity.layoutInflater)
    internal val groupsAdapter = GroupsAdapter(activity.layoutInflater, testData)

    private var currentAdapter: FilterableAdapter? = null
    /**
     * Both adapters, in one list. Search text, selection changes, click and selection hooks, and
     * setData are all sent to each of them, whichever one is on screen.
     */
    private val adapters = listOf<FilterableAdapter>(
        simpleAdapter,
        groupsAdapter
    )
    /**
     * Only MODE_SORT_BY_NAME uses the flat adapter; the other three use GroupsAdapter, each with
     * its own groupBy key (see setShowMode).
     */
    enum class ShowMode {
        MODE_GROUP_BY_DATE,
        MODE_GROUP_BY_NAMES,
        MODE_SORT_BY_NAME,
        MODE_GROUP_BY_LOCATION,
    }

    /**
     * Wiring order matters here. The count listeners and the layout manager are set before
     * setShowMode attaches the first adapter, which is refreshed as it attaches. The empty-state
     * check runs last, so it can overwrite the action bar that initActionBar built.
     */
    init {
        setSearchVisible(true)
        setDontHaveAnyContactsVisibility(false)
        findViewById<TextView>(R.id.nothing_found_label).visible(false)
        setSwipeRefreshEnabled(true)

        initCards()

        // GroupsAdapter calls this to open the jump dialog that matches the current mode.
        groupsAdapter.showDialog = { showDialog() }

        // Each adapter reports its filtered count to a FilteredCountHandler made for it. Both
        // handlers are tied to this view, which owns skipFirstFilter and filteredCountUpdate.
        adapters.forEach {
            it.filteredCountListener = FilteredCountHandler(it, this)
        }

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = SnappingLinearLayoutManager(context)
        }

        setShowMode(ShowMode.MODE_GROUP_BY_DATE)

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).customize()
        // A swipe calls updateData(true) directly, so it skips the check in update that stops a
        // second load from starting. A swipe can therefore start a new load while one is still
        // running.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            onStartRefreshing()
            if (nonStickySwipeToRefresh) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            }
            updateData(true)
        }

        findViewById<SearchView>(R.id.search).run {
            // Looks up the platform SearchView's inner text field by its framework id name, so
            // that the keyboard's search action can be caught.
            val searchId = context.resources.getIdentifier("android:id/search_src_text", null, null)
            val searchPlate = findViewById<SearchView>(R.id.search).findViewById<EditText>(searchId)
            // The keyboard search action only hides the keyboard, because results already follow
            // each keystroke. Returning true in every branch means the field consumes every editor
            // action.
            searchPlate?.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    activity.hideKeyboard()
                    return@setOnEditorActionListener true
                }
                true
            }
        }
        // Each change to the query text refilters both adapters on the main thread. A non-empty
        // query also turns on search mode, so later update callbacks are not called and contact
        // clicks are counted as search successes.
        obs += RxSearchView.queryTextChangeEvents(findViewById<SearchView>(R.id.search))
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.queryText().toString() }
            .subscribe { query ->
                searchMode = query.isNotEmpty()
                setFilterVisible(query.isEmpty())
                adapters.forEach {
                    it.filter(query)
                }
            }
        with(findViewById<SearchView>(R.id.search)) {
            this.isFocusable = true
            // Analytics start the search timers only on the tap that opens the collapsed search
            // box, not on taps made while it is already open.
            this.setOnClickListenerWithLogging {
                if (this@ContactsList.findViewById<SearchView>(R.id.search).isIconified) {
                    Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_search_started)
                    Analytics.startTimingFirebase(Analytics.FirebaseEventName.contact_search_successful)
                    Analytics.startTimingFirebase(Analytics.FirebaseEventName.contact_search_failed)
                }
                this@ContactsList.findViewById<SearchView>(R.id.search).isIconified = false
            }
            this.setOnCloseListener(SearchCloseListener)
        }

        findViewById<LinearLayout>(R.id.filters).visible(false)

        initActionBar()
        initActions()
        setDontHaveContactsVisibility(null)
    }

    /**
     * Builds the cells of the name jump dialog. It takes the uppercase first character of each
     * item's selected text, drops whitespace and duplicates, and sorts by symbolCategory, then by
     * character. For example, names "bob", "Anna", "1st" and "Zed" give the sorted list 1, A, B,
     * Z.
     */
    fun allSymbols(selector: (ContactItem) -> String?): List<Char> {
        val symbols = this@ContactsList.groupsAdapter.data
                .map { selector(it)?.firstOrNull() }
                .filterNotNull()
                .fold("", { memo, entry ->
                    memo + entry
                })
                .uppercase(Locale.getDefault())
                .filterNot { it.isWhitespace() }
                .asIterable()
                .distinct()
                .sortedWith(compareBy<Char>({ it.symbolCategory() }, { it }))

        // every new category starts on a new row of the 4-column grid
        val result = arrayListOf<Char>()
        // In the example, "1" (category 0) leaves freeInRow at 3. When "A" starts category 1, 3 %
        // 4 = 3 blanks are added to finish the row, giving 1,_,_,_,A,B,Z. When a row has just
        // filled, freeInRow is back to 4, so 4 % 4 adds no blanks.
        var lastCategory = -1
        var freeInRow = 4
        symbols.forEach { symbol ->
            val category = symbol.symbolCategory()
            if (category != lastCategory) {
                if (result.size > 0) {
                    repeat(freeInRow % 4) { result.add(' ') }
                }
                lastCategory = category
                freeInRow = 4
            }
            result.add(symbol)
            freeInRow--
            if (freeInRow < 1) {
                // Resetting to 4 as soon as a row fills is what makes a full row need zero padding
                // at the next category change.
                freeInRow = 4
            }
        }
        return result
    }

    /**
     * Builds the cells of the date jump dialog: one per distinct month and year of the items'
     * createdTs in the device time zone, newest first.
     */
    fun allDates() : List<ShortcutDateItem> {
        // distinctBy keeps the first item per month and year in the adapter's data order, so the
        // sort below uses that item's timestamp to order the months.
        val monthsList = this@ContactsList.groupsAdapter.data
            .map {
                val contactCreated = LocalDateTime.ofInstant(Instant.ofEpochMilli(it.createdTs), ZoneId.systemDefault())
                ShortcutDateItem(monthShort = contactCreated.monthShort(), year = contactCreated.year, createdTs = it.createdTs)
            }
            .distinctBy { Pair(it.monthShort, it.year) }
            .sortedWith(compareByDescending<ShortcutDateItem> { it.createdTs })

        // every new year starts on a new row of the 4-column grid
        val result = arrayListOf<ShortcutDateItem>()
        // Same row padding as allSymbols, keyed by year. For example, two months in the newest
        // year leave freeInRow at 2, so two blank cells are added before the older year begins on
        // a fresh row of four.
        var lastYear = -1
        var freeInRow = 4
        monthsList.forEach { item ->
            if (item.year != lastYear) {
                if (result.size > 0) {
                    // Padding cells have createdTs 0, which ShortcutDateVH shows as empty labels.
                    repeat(freeInRow % 4) { result.add(ShortcutDateItem(monthShort = "", year = 0, createdTs = 0L)) }
                }
                lastYear = item.year
                freeInRow = 4
            }
            result.add(item)
            freeInRow--
            if (freeInRow < 1) {
                freeInRow = 4
            }
        }
        return result
    }

    /**
     * Only forwards to smoothScrollToPosition; the snapping it gets comes from the
     * SnappingLinearLayoutManager set in init.
     */
    internal fun RecyclerView.smoothScrollToPositionFirst(targetPos: Int) {
        smoothScrollToPosition(targetPos)
    }

    /**
     * Shows the letters from allSymbols as a 4-column grid in an AlertDialog. The dialog is kept
     * in alertDialog so that the cells can close it.
     */
    fun showDialogNames(selector: (ContactItem) -> String?) {
        val shortcuts = allSymbols(selector).map {
            ShortcutNameItem(
                symbol = it
            )
        }
        val datas = ArrayList(shortcuts)

        // add to dialog
        val view = activity.layoutInflater.inflate(R.layout.filter_dialog, null)
        val dialogsAdapter = BaseAdapter(activity.layoutInflater, arrayOf(R.layout.filter_dialog_symbol), ::ShortcutNameVH, datas, {}, false)
        // Four columns here match the fixed row size of 4 used for padding in allSymbols; changing
        // one without the other misaligns the category rows.
        view.findViewById<RecyclerView>(R.id.dialog_recycler).layoutManager = GridLayoutManager(context, 4)
        view.findViewById<RecyclerView>(R.id.dialog_recycler).adapter = dialogsAdapter

        // init dialog
        val builder = AlertDialog.Builder(this@ContactsList.context)
        builder.setView(view)
        this@ContactsList.alertDialog = builder.show()
        // A transparent window background lets the dialog layout draw its own shape. The width is
        // fixed at 292dp and the height wraps the grid.
        this@ContactsList.alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this@ContactsList.alertDialog?.window?.setLayout(dip(292), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Same dialog as showDialogNames, filled with the month cells from allDates, which use the
     * same four columns.
     */
    fun showDialogDates() {
        val shortcuts = allDates()
        val datas = ArrayList(shortcuts)

        // add to dialog
        val view = activity.layoutInflater.inflate(R.layout.filter_dialog, null)
        val dialogsAdapter = BaseAdapter(activity.layoutInflater, arrayOf(R.layout.filter_dialog_date), ::ShortcutDateVH, datas, {}, false)
        view.findViewById<RecyclerView>(R.id.dialog_recycler).layoutManager = GridLayoutManager(context, 4)
        view.findViewById<RecyclerView>(R.id.dialog_recycler).adapter = dialogsAdapter

        // init dialog
        val builder = AlertDialog.Builder(this@ContactsList.context)
        builder.setView(view)
        this@ContactsList.alertDialog = builder.show()
        this@ContactsList.alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this@ContactsList.alertDialog?.window?.setLayout(dip(292), ViewGroup.LayoutParams.WRAP_CONTENT)

    }

    /**
     * Only the date and name grouping modes have a jump dialog; in any other mode, the request
     * from GroupsAdapter does nothing.
     */
    fun showDialog() {
        when (currentMode) {
            ShowMode.MODE_GROUP_BY_DATE -> showDialogDates()
            ShowMode.MODE_GROUP_BY_NAMES -> showDialogNames(ContactItem::name)
            else -> {}
        }
    }

    /**
     * Loads the user's cards on an io thread and stores them on the main thread. It appends a card
     * with id -1, so the filter sheet offers an entry for connections not linked to any card. On
     * error, the list stays null and the failure is only logged.
     */
    private fun initCards() {
        obs += DataRepository
            .getMyCards()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                cardsList = it.toMutableList().also {
                    it.add(
                        API_Card(
                            id = -1,
                            title = getResources().getString(R.string.auto_contactsNotLinkedToCardsTitle)
                        )
                    )
                }
            }, { Timber.w(it) })
    }

    /**
     * Does nothing unless the feature flag is on. When no filter bar is showing, it opens the
     * filter sheet; otherwise it clears the card filter and hides the bar.
     */
    fun showHideFilters() {
        if (!App.FEATURE_FLAG_CONTACTS_FILTER_BY_CARD) return

        if (!isFiltersShowing) {
            showFiltersDialog()
        } else {
            filterConnectionsByCardId = null
            isFiltersShowing = false

            findViewById<LinearLayout>(R.id.filters).hideAnimated()
        }
    }

    /**
     * Builds and shows a bottom sheet with three sort chips and one chip per card, counted from
     * contactsData. Nothing changes until Apply or Reset is pressed.
     */
    private fun showFiltersDialog() {
        val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_contacts_filter, null)
        // Requires fragmentRef; a null value throws here before any view is added.
        val sheet = MyBottomSheet(fragmentRef ?: throw NullPointerException(), view)

        view.findViewById<FlexboxLayout>(R.id.items).visible(true)

        // Starts from the current filter and changes only when a card chip is tapped. Apply
        // without a tap therefore keeps the current filter.
        val selectedId = Ref.ObjectRef<Int?>()
        selectedId.element = filterConnectionsByCardId
        var sortingBy = 1
        val chips = arrayListOf<View>()

        // Starts the sort chips from the current mode. MODE_SORT_BY_NAME has no chip of its own,
        // so it falls back to the date chip, and pressing Apply then switches to grouping by date.
        sortingBy = when (currentMode) {
            ShowMode.MODE_GROUP_BY_NAMES -> 0
            ShowMode.MODE_GROUP_BY_DATE -> 1
            ShowMode.MODE_GROUP_BY_LOCATION -> 2
            else -> 1
        }

        val sortByName = activity.layoutInflater.inflate(R.layout.item_chip_card, null)
        val sortByDate = activity.layoutInflater.inflate(R.layout.item_chip_card, null)
        val sortByLocation = activity.layoutInflater.inflate(R.layout.item_chip_card, null)

        sortByName.findViewById<TextView>(R.id.label).text = resources.getString(R.string.auto_sortContactsByNameTitle)
        sortByDate.findViewById<TextView>(R.id.label).text = resources.getString(R.string.auto_sortContactsByDateTitle)
        sortByLocation.findViewById<TextView>(R.id.label).text = resources.getString(R.string.auto_sortContactsByTagTitle)

        // Deselects all three sort chips, then selects the one that sortingBy names. It runs after
        // each tap and once before the sheet shows.
        val updateSorting = {
            // switch selector for sorting
            sortByName.deselectChip()
            sortByDate.deselectChip()
            sortByLocation.deselectChip()
            when (sortingBy) {
                0 -> sortByName.selectChip()
                1 -> sortByDate.selectChip()
                2 -> sortByLocation.selectChip()
            }
        }

        sortByName.setOnClickListener {
            sortingBy = 0
            updateSorting()
        }
        sortByDate.setOnClickListener {
            sortingBy = 1
            updateSorting()
        }
        sortByLocation.setOnClickListener {
            sortingBy = 2
            updateSorting()
        }

        view.findViewById<FlexboxLayout>(R.id.sorting).addView(sortByName)
        view.findViewById<FlexboxLayout>(R.id.sorting).addView(sortByDate)
        view.findViewById<FlexboxLayout>(R.id.sorting).addView(sortByLocation)

        updateSorting()

        cardsList?.forEach { card ->
            val chip = activity.layoutInflater.inflate(R.layout.item_chip_card, null)
            // Each chip is labelled with the card's position-or-name and its connection count. For
            // example, "Sales (2)" when two connections in contactsData carry that card's id.
            chip.findViewById<TextView>(R.id.label).text = "${card.positionAtCompanyOrName()} (${countOfConnectionsForCardId(card.id)})"
            if (filterConnectionsByCardId != null && filterConnectionsByCardId == card.id) {
                chip.selectChip()
            }
            // Card chip taps are handled by ChipClickListener, which shares selectedId and the
            // chips list with ChipsSelectionUpdater. Apply reads whatever value they leave in
            // selectedId.
            chip.setOnClickListener(ChipClickListener(card, this, selectedId, ChipsSelectionUpdater(chips, selectedId), chips, view))
            chip.setAvatarStyleChipUnselected(card)
            chip.tag = card
            chips.add(chip)
            view.findViewById<FlexboxLayout>(R.id.items).addView(chip)
        }
        view.findViewById<Button>(R.id.button_apply).setOnClickListenerWithLogging {
            this@ContactsList.filterConnectionsByCardId = selectedId.element
            // Choosing no card on Apply does not clear isFiltersShowing; only Reset, the close
            // icon or showHideFilters clear it.
            if (filterConnectionsByCardId != null) {
                isFiltersShowing = true
            }
            updateFilters()
            // setShowMode swaps or refreshes the adapter, so the new grouping takes effect before
            // the sheet closes.
            when (sortingBy) {
                0 -> this@ContactsList.setShowMode(ShowMode.MODE_GROUP_BY_NAMES)
                1 -> this@ContactsList.setShowMode(ShowMode.MODE_GROUP_BY_DATE)
                2 -> this@ContactsList.setShowMode(ShowMode.MODE_GROUP_BY_LOCATION)
            }
            sheet.dismiss()
        }

        // Reset clears the card filter, hides the bar and goes back to grouping by date.
        view.findViewById<Button>(R.id.button_reset).setOnClickListenerWithLogging {
            filterConnectionsByCardId = null
            isFiltersShowing = false
            updateFilters()
            sortingBy = 1
            setShowMode(ShowMode.MODE_GROUP_BY_DATE)
            sheet.dismiss()
        }

        sheet.show()
    }

    /**
     * Counts connections in the full list for a chip label. The id -1 also counts connections with
     * a null or empty list of card ids. For example, connections with ids [3], null and [] give
     * count(3) = 1 and count(-1) = 2.
     */
    private fun countOfConnectionsForCardId(myAssociatedCardIds: Int): Int {
        return contactsData
            .filter { scan ->
            if (myAssociatedCardIds < 0) {
                scan.myAssociatedCardIds.isNullOrEmpty() || scan.myAssociatedCardIds?.contains(myAssociatedCardIds) ?: false
            } else {
                scan.myAssociatedCardIds?.contains(myAssociatedCardIds) ?: false
            }
        }
            .let { it.count() }
    }

    /**
     * Resets a chip label to the unselected look, including its 16dp side padding.
     */
    private fun View.deselectChip() {
        this.findViewById<TextView>(R.id.label).setTextColor(getResources().getColor(R.color.RD_black))
        this.findViewById<TextView>(R.id.label).setBackgroundResource(R.drawable.rd_chip_bg)
        this.findViewById<TextView>(R.id.label).setPadding(dip(16), dip(6), dip(16), dip(6))
    }

    /**
     * Only changes text colour and background, so the padding set earlier is kept.
     */
    private fun View.selectChip() {
        this.findViewById<TextView>(R.id.label).setTextColor(getResources().getColor(R.color.RD_white))
        this.findViewById<TextView>(R.id.label).setBackgroundResource(R.drawable.rd_chip_bg_selected)
    }

    /**
     * Shows the clear icon and widens the right padding to 40dp so the text does not run under it.
     * A tap on the icon clears the filter and hides the bar, but leaves the chip in place until
     * the next updateFilters call.
     */
    private fun View.makeClosableChip() {
        this.findViewById<ImageView>(R.id.clear).visible(true)
        this.findViewById<TextView>(R.id.label).setPadding(dip(16), dip(6), dip(40), dip(6))
        this.findViewById<ImageView>(R.id.clear).setOnClickListener {
            filterConnectionsByCardId = null
            isFiltersShowing = false
            this@ContactsList.findViewById<LinearLayout>(R.id.filters).hideAnimated()
        }
    }

    /**
     * Rebuilds the filter bar from state: it shows or hides the bar from isFiltersShowing, then
     * adds one closable avatar chip for the filtered card, if that card is in cardsList.
     */
    private fun updateFilters() {
        if (isFiltersShowing) { findViewById<LinearLayout>(R.id.filters).showAnimated() } else { findViewById<LinearLayout>(R.id.filters).hideAnimated() }

        // Clearing first keeps the bar at no more than one chip each time it is rebuilt.
        findViewById<LinearLayout>(R.id.filter_items).removeAllViews()
        val filteredCard = cardsList?.firstOrNull {
            it.id == this.filterConnectionsByCardId
        }
        // Because inflate is given a parent, it attaches the chip and returns the parent itself.
        // The lookups and click listener below therefore work through filter_items, which holds
        // only this chip.
        filteredCard?.let { card ->
            val chipFilter = activity.layoutInflater.inflate(R.layout.item_chip_card, findViewById<LinearLayout>(R.id.filter_items))
            chipFilter.findViewById<TextView>(R.id.label).text = card.positionAtCompanyOrName()
            chipFilter.selectChip()
            chipFilter.makeClosableChip()
            chipFilter.setAvatarStyleChip(card)
            chipFilter.setOnClickListener { showFiltersDialog() }
        }
    }

    /**
     * Look of a selected card chip with its avatar: 36dp left padding leaves room for the round
     * avatar, and 40dp right padding leaves room for the clear icon.
     */
    private fun View.setAvatarStyleChip(card: API_Card) {
        this.findViewById<TextView>(R.id.label).setBackgroundResource(R.drawable.rd_chip_bg_selected_avatar)
        this.findViewById<TextView>(R.id.label).setTextColor(getResources().getColor(R.color.RD_black))
        this.findViewById<ImageView>(R.id.clear).setImageResource(R.drawable.rd_ic_chip_clear_avatar)
        this.findViewById<TextView>(R.id.label).setPadding(dip(36), dip(6), dip(40), dip(6))
        this.findViewById<ImageView>(R.id.avatar).setChipAvatar(card.image)
        this.findViewById<ImageView>(R.id.avatar).visible(true)
    }

    /**
     * Same layout as setAvatarStyleChip, with the unselected background.
     */
    private fun View.setAvatarStyleChipUnselected(card: API_Card) {
        this.findViewById<TextView>(R.id.label).setBackgroundResource(R.drawable.rd_chip_bg_unselected_avatar)
        this.findViewById<TextView>(R.id.label).setTextColor(getResources().getColor(R.color.RD_black))
        this.findViewById<ImageView>(R.id.clear).setImageResource(R.drawable.rd_ic_chip_clear_avatar)
        this.findViewById<TextView>(R.id.label).setPadding(dip(36), dip(6), dip(40), dip(6))
        this.findViewById<ImageView>(R.id.avatar).setChipAvatar(card.image)
        this.findViewById<ImageView>(R.id.avatar).visible(true)
    }

    /**
     * A null url clears the image instead of loading. Otherwise the image is cropped square,
     * masked to a circle, and cached on disk in both original and transformed forms.
     */
    private fun ImageView.setChipAvatar(url: String?) {
        if (url == null) {
            setImageBitmap(null)
            return
        }
        glide.loadWithProgress(Images.getUrl(url))
            .apply(
                RequestOptions.bitmapTransform(
                    MultiTransformation(
                        CropSquareTransformation(),
                        MaskTransformation(R.drawable.rd_avatar_crop_circle)
                    )
                )
            )
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(this)
    }

    /**
     * Same loading as setChipAvatar, but masked to a rounded rectangle frame for FilterCardVH
     * rows.
     */
    private fun setCardAvatar(view: ImageView, avatar: String?) {
        if (avatar == null) {
            view.setImageBitmap(null)
            return
        }
        glide.loadWithProgress(Images.getUrl(avatar))
                .apply(RequestOptions.bitmapTransform(MultiTransformation(CropSquareTransformation(), MaskTransformation(R.drawable.rd_avatar_crop_frame_rounded_rect))))
                .diskCacheStrategy(DiskCacheStrategy.ALL)                .into(view as ImageView)
    }

    /**
     * The onboarding buttons and the app bar buttons call the same add and scan hooks, so the host
     * wires each action once.
     */
    private fun initActions() {
        findViewById<BigButton>(R.id.button_add_new_contact_onboarding).setOnClickListenerWithLogging { onAddNewContact() }
        findViewById<BigButton>(R.id.button_scan_new_contact_onboarding).setOnClickListenerWithLogging { onScanNewContact() }
        findViewById<BigButton>(R.id.button_add_new_contact_appbar).setOnClickListenerWithLogging { onAddNewContact() }
        findViewById<BigButton>(R.id.button_scan_new_contact_appbar).setOnClickListenerWithLogging { onScanNewContact() }
    }

    // 0 - not a letter, 1 - latin, 2 - cyrillic, 3 - other letters
    fun Char.symbolCategory() : Int {
        // Letters are compared in uppercase, so lowercase letters fall in the same category as
        // their capitals. Digits, punctuation and other non-letters all sort first, as category 0.
        return when {
            (!this.isLetter()) -> 0
            (this.uppercaseChar() >= 'A' && this.uppercaseChar() <= 'Z') -> 1
            (this.uppercaseChar() >= '\u0410' && this.uppercaseChar() <= '\u042F') -> 2
            else -> 3
        }
    }

    /**
     * Sets the title, then builds the INITIAL action bar state, filter bar and more menu.
     */
    private fun initActionBar() {
        findViewById<MyActionBar>(R.id.actionBar).setTitle(getResources().getString(R.string.auto_contactsTitle))
        this.actionBarSetState(ActionBarState.INITIAL)
    }

    /**
     * The filter and more icons are shown only when there are contacts; otherwise only the title
     * is shown.
     */
    private fun setupActionBarForInitialState(hasContacts: Boolean) {
        this.findViewById<MyActionBar>(R.id.actionBar).setup(
                titleText = getResources().getString(R.string.auto_contactsTitle),
                rightIconOption1 = if (hasContacts) {
                AppBarIconOption(
                        imageResourceId = R.drawable.ic_appbar_option_contacts_filter,
                        onClick = this::optionShowFilters)

                } else {
                    null
                },
                rightIconOption2 = if (hasContacts) {
                AppBarIconOption(
                        imageResourceId = R.drawable.ic_appbar_option_more_horizontal,
                        onClick = this::optionOpenMoreMenu)

                } else {
                    null
                }
            )
    }

    /**
     * INITIAL rebuilds the filter bar, the action bar icons, and the four menu entries that call
     * the host hooks. SELECTION_MODE hides the filter bar and shows a close cross and a select-all
     * button.
     */
    private fun actionBarSetState(state: ActionBarState) {
        when (state) {
            ActionBarState.INITIAL -> {
                // update filters view
                updateFilters()
                // setup original action bar
                setupActionBarForInitialState(contactsData.isNotEmpty())
                // The menu entries call the hooks through lambdas, so hooks set later with the
                // setters are still used.
                moreMenu.setup(
                        findViewById<FrameLayout>(R.id.menu_holder), listOf(
                        AppBarTextOption(getResources().getString(R.string.auto_scanBusinessCardHint), { onScanNewContact() }),
                        AppBarTextOption(getResources().getString(R.string.auto_addNewContactAction), { onAddNewContact() }),
                        AppBarTextOption(getResources().getString(R.string.auto_exportSpreadsheetAction), { callbackAskExport() }),
                        AppBarTextOption(getResources().getString(R.string.auto_deleteContactsAction), { callbackAskDelete() }))

                )
            }
            // Hides the filter bar without touching isFiltersShowing, so returning to INITIAL
            // shows it again through updateFilters.
            ActionBarState.SELECTION_MODE -> {
                // hide filters
                findViewById<LinearLayout>(R.id.filters).hideAnimated()
                this.findViewById<MyActionBar>(R.id.actionBar).setup(
                        titleText = null,
                        leftIconOption = AppBarIconOption.CROSS_CLOSE(onClick = { callbackClearSelectionMode() }),
                        rightIconOption1 = AppBarIconOption(imageResourceId = R.drawable.ic_done_all_black_24dp, paddingDip = 10, onClick = { selectAllOrNone() }),
                )
            }
            else -> {}
        }
    }

    /**
     * Only shows a short Snackbar with a fixed text; no request is made.
     */
    private fun callbackSetTags() {
        Snackbar.make(this, "//TODO: no server request", Snackbar.LENGTH_SHORT).show()
    }

    fun setCallbackAskExport(callbackAskExport: () -> Unit) {
        this.callbackAskExport = callbackAskExport
    }

    fun setCallbackAskDelete(callbackAskDelete: () -> Unit) {
        this.callbackAskDelete = callbackAskDelete
    }

    fun setCallbackClearSelectionMode(callbackClearSelectionMode: () -> Unit) {
        this.callbackClearSelectionMode = callbackClearSelectionMode
    }

    /**
     * Toggles the overflow menu from the action bar's more icon.
     */
    private fun optionOpenMoreMenu() {
        moreMenu.showHide()
    }

    /**
     * Closes the overflow menu before opening the filter sheet, so the two never show together.
     */
    private fun optionShowFilters() {
        moreMenu.hide()
        showFiltersDialog()
    }

    private fun optionAddContact() {
        moreMenu.hide()
        onAddNewContact()
    }

    fun groupByName() {
        setShowMode(ShowMode.MODE_GROUP_BY_NAMES)
    }

    fun sortByName() {
        setShowMode(ShowMode.MODE_SORT_BY_NAME)
    }

    /**
     * Records the mode and picks the adapter. All three grouping modes share GroupsAdapter, and
     * its groupBy key is set before setAdapter refreshes it.
     */
    private fun setShowMode(mode: ShowMode) {
        currentMode = mode
        when (mode) {
            ShowMode.MODE_SORT_BY_NAME -> {
                setAdapter(simpleAdapter)
            }
            ShowMode.MODE_GROUP_BY_DATE -> {
                groupsAdapter.groupBy = GroupsAdapter.GroupBy.GROUP_BY_EVENT_DATE
                setAdapter(groupsAdapter)
            }
            ShowMode.MODE_GROUP_BY_NAMES -> {
                groupsAdapter.groupBy = GroupsAdapter.GroupBy.GROUP_BY_NAME
                setAdapter(groupsAdapter)
            }
            ShowMode.MODE_GROUP_BY_LOCATION -> {
                groupsAdapter.groupBy = GroupsAdapter.GroupBy.GROUP_BY_LOCATION
                setAdapter(groupsAdapter)
            }
        }
    }

    /**
     * The adapter must be a FilterableAdapter, since the cast here throws otherwise. After the
     * swap, refresh rebuilds the adapter's rows.
     */
    private fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        currentAdapter = (adapter as FilterableAdapter)
        currentAdapter?.refresh()
    }

    /**
     * Loads connections and hands them to gotConnections. A forced load goes through
     * UpdateDataRequest, then appends the locally stored offline connections, read with a blocking
     * call. A normal load merges in offline rows whose id is not already in the list. Either path
     * clears _isUpdating when it ends.
     */
    private fun updateData(force: Boolean, onUpdated: (count: Int?) -> Unit = {}) {
        Timber.w("C-UPDATES updateData with force: ${force}")
        // Set before subscribing, so an update call made while this load runs returns early.
        _isUpdating = true
        obs += DataRepository.getConnectionsObservable({}, force, {})
            .flatMap {
                if (force) {
                    UpdateDataRequest(force).apply(it)
                } else {
                    DataRepository.getConnectionsOfflineObservable()
                        .map { list ->
                            Timber.w("Offline ADDED to client ui: ${list.size}")
                            // For example, rows with ids 1 and 2 and offline rows with ids 2 and 5
                            // give 1, 2, 5.
                            it + list.filter { offline -> it.none { row -> row.id == offline.id } } // Room's rows hold them already
                        }
                }
            }
            .subscribe({ _data ->
                val data = if (force) {
                    val list = arrayListOf<API_Connection>()
                    list.addAll(_data)
                    val localOffline = DataRepository.getConnectionsOfflineObservableBlocking()
                    Timber.w("Offline ADDED to server response: ${localOffline.size}")
                    list.addAll(localOffline) // add to the end of list
                    list.toTypedArray()
                } else {
                    _data
                }

                gotConnections(data, force)
                // A non-empty result hides the empty state directly. An empty one passes null,
                // which makes setDontHaveContactsVisibility ask the repository for the stored
                // count.
                setDontHaveContactsVisibility(if (data.isNotEmpty())false else null)
                _isUpdating = false // finish pending update
                // In search mode, onUpdated is not called at all, so its scroll or other follow-up
                // is lost.
                if (!this@ContactsList.getSearchMode()) {
                    onUpdated(data.size)
                }
            }, {
                // On failure, only the forced spinner is stopped and the end hook called; the
                // adapters keep their old data.
                if (force) {
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false;
                }
                onEndRefreshing()
                _isUpdating = false // finish pending update
            })
    }

    /**
     * Passing null runs a blocking count query against the repository and treats 0 as "no
     * contacts". The result then sets the empty state, rebuilds the action bar icons, and hides
     * the "nothing found" label when there are no contacts.
     */
    fun setDontHaveContactsVisibility(visible: Boolean? = null) {
        var noContacts = visible
        if (noContacts == null) {
            val count = DataRepository.getConnectionsCountBlocking()
            noContacts = (count == 0)
            setDontHaveAnyContactsVisibility(count == 0)
        }
        noContacts?.let {
            setDontHaveAnyContactsVisibility(it)
            setupActionBarForInitialState(!it)
            if (it) findViewById<TextView>(R.id.nothing_found_label).visible(false)
        }
    }

    /**
     * The empty-contacts panel and the app bar add and scan buttons, plus the search row, are
     * always shown opposite to each other.
     */
    fun setDontHaveAnyContactsVisibility(visible: Boolean) {
        findViewById<LinearLayout>(R.id.lay_dont_have_any_contacts).visible(visible)
        findViewById<BigButton>(R.id.button_add_new_contact_appbar).visible(!visible)
        findViewById<BigButton>(R.id.button_scan_new_contact_appbar).visible(!visible)
        findViewById<ConstraintLayout>(R.id.lay_search).visible(!visible)
    }

    /**
     * Called once by the host; nothing turns the flag off again.
     */
    fun setNonStickySwipeToRefresh() {
        nonStickySwipeToRefresh = true
    }

    /**
     * Returns the ids selected in the adapter on screen, or an empty list if no adapter is set
     * yet.
     */
    fun selectedIds(): ArrayList<Int> {
        return currentAdapter?.selectedIds() ?: ArrayList()
    }

    /**
     * Turns the data into ContactItems for both adapters, so switching modes needs no reload. It
     * then applies the card filter to the adapter on screen and keeps the full list in
     * contactsData.
     */
    private fun gotConnections(_data: Array<API_Connection>, forceUpdated: Boolean) {
        val data = _data.toMutableList()
        // When DEBUG_N_CONTACTS is set, the loaded data is replaced by that many generated
        // contacts. For example, 3 gives ids 0, 1 and 2, titled "Contact #0" to "Contact #2".
        DEBUG_N_CONTACTS?.let {
            data.clear()
            (0..it-1).forEach {
                data.add(
                    API_Connection(
                        id = it,
                        contact = API_Card(
                            title = "Contact #$it",
                        )
                    )
                )
            }
        }
        if (forceUpdated) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false;
        }
        onEndRefreshing()
        // Both adapters get fresh lists built from the same data.
        simpleAdapter.update(data.map { it.contactItem() })
        groupsAdapter.update(data.map { it.contactItem() })
        // Filtering happens after the update, so the new items are filtered again with the current
        // card id.
        currentAdapter?.filterWithCardId(filterConnectionsByCardId)
        // contacts data is full data, not filtered
        contactsData = data.toTypedArray()
    }

    /**
     * Public entry point for loading. A call made while a load is running is dropped, along with
     * its callback. force shows the spinner unless silentForce or the non-sticky mode is set; a
     * load can stop it only when force is true.
     */
    fun update(force: Boolean = false, onUpdated: (count: Int?) -> Unit = {}, silentForce: Boolean = false) {
        // prevent double update
        if (_isUpdating) {
            return
        }
        // Stores the callback both as the count callback and as the end-of-load callback passed to
        // updateData.
        this.filteredCountUpdate = onUpdated
        if (force && !silentForce && !nonStickySwipeToRefresh) {
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true;
        }
        updateData(force, onUpdated)
    }

    /**
     * Fills both adapters from bare cards, wrapping each card in a connection with default fields,
     * so that contactsData has the same shape as loaded data.
     */
    fun setData(data: Array<API_Card>) {
        adapters.forEach {
            it.update(data.map {
                API_Connection(
                    contact = it
                )
            }.map { it.contactItem() })
        }
        contactsData = data.map { API_Connection(contact = it) }.toTypedArray()
    }

    /**
     * Shows an already loaded list in both adapters without going to the repository, and does not
     * touch the card filter.
     */
    fun setData(data: Array<API_Connection>) {
        adapters.forEach {
            it.update(data.map { it.contactItem() })
        }
        // contacts data is full data, not filtered
        contactsData = data
    }

    /**
     * Sets the same long-press hook on both adapters, so selection mode can start from whichever
     * one is on screen.
     */
    fun onSelectionModeEnteredByLongClick(action: () -> Unit) {
        adapters.forEach { it.selectionModeEnteredByLongClick = action }
    }

    /**
     * Wraps the click hook so that a click made in search mode first closes the search timer and
     * logs it as a successful search.
     */
    fun onClickListener(action: (Int?) -> Unit) {
        adapters.forEach {
            it.connectionClickAction = {
                if (this@ContactsList.getSearchMode()) {
                    Analytics.yieldTimingFirebase(Analytics.FirebaseEventName.contact_search_successful)
                    Analytics.logEventFirebase(Analytics.FirebaseEventName.contact_search_successful, isTiming = true)
                }

                action(it)
            }
        }
    }

    fun onSelectedListener(action: () -> Unit) {
        adapters.forEach { it.selectedAction = action }
    }

    /**
     * Each call replaces both refresh hooks; left out, they default to doing nothing. init calls
     * it with only the enabled flag.
     */
    fun setSwipeRefreshEnabled(enabled: Boolean, onStart: () -> Unit = { }, onEnd: () -> Unit = { }) {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled = enabled
        onStartRefreshing = onStart
        onEndRefreshing = onEnd
    }

    fun isSelectionMode() = selectionMode

    /**
     * Sends the mode to both adapters and switches the action bar between its selection and normal
     * states.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
        adapters.forEach { it.setSelectionMode(selectionMode) }
        actionBarSetState(if (selectionMode) ActionBarState.SELECTION_MODE else ActionBarState.INITIAL)
    }

    /**
     * Each adapter decides for itself whether to select all or clear its selection.
     */
    fun selectAllOrNone() {
        adapters.forEach { it.selectAllOrNone() }
    }

    fun setTopDividerVisible(visible: Boolean) {
        findViewById<View>(R.id.top_divider).visible(visible)
    }

    fun setOnAddNewContact(onAddNewContact: () -> Unit) {
        this.onAddNewContact = onAddNewContact
    }

    fun setOnScanNewContact(onScanNewContact: () -> Unit) {
        this.onScanNewContact = onScanNewContact
    }

    /**
     * Every change is logged, so the start and end of each load show in the log.
     */
    private var _isUpdating: Boolean
        get(): Boolean { return _isUpdatingInternal }
        set(value: Boolean) {
            Timber.w("C-UPDATES UPDATING: $value")
            _isUpdatingInternal = value
        }

    fun setTitle(s: String) {
        findViewById<MyActionBar>(R.id.actionBar).setTitle(s)
    }

    fun hideActionBar() {
        findViewById<MyActionBar>(R.id.actionBar).visible(false)
    }

    /**
     * Hides both the action bar and the app bar layout that holds it.
     */
    fun hideTopElements() {
        findViewById<MyActionBar>(R.id.actionBar).visible(false)
        findViewById<AppBarLayout>(R.id.appbar_layout).visible(false)
    }

    fun hideTopButtons() {
        // Fixes the app bar height at 64dp and hides the row that holds only buttons.
        findViewById<AppBarLayout>(R.id.appbar_layout).layoutParams.height = dip(64)
        findViewById<LinearLayout>(R.id.toolbar_only_buttons).visible(false)
    }

    /**
     * Has an empty body, so the query stream's call here changes nothing on screen.
     */
    fun setFilterVisible(visible: Boolean) {
    }

    fun setItemsRemovable() {
    }

    /**
     * Has an empty body, so the call in init changes nothing.
     */
    fun setSearchVisible(visible: Boolean) {
    }
}
