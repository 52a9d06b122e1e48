/*
 * Shows contact items as expandable groups, bucketed by creation day, by the first character of
 * the name, or by location, and tracks a multi-selection mode over them. Callers push the full
 * list through update, after which filter or filterWithCardId rebuilds the visible groups from
 * data, the query and the card id. Selection lives in two places: the isSelected flag on each item
 * in data, and the set of group titles whose header shows as selected. Row binding switches click
 * handlers by mode and reports selection changes through selectedAction.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.LayoutInflater
import android.view.ViewGroup
import com.welrinix.cards.R
import com.welrinix.cards.utils.monthShort
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * The tmp groups go to the library adapter as its initial content, but the first filter or
 * filterWithCardId call replaces expandableList.groups with groups built from data.
 */
class GroupsAdapter(
    val layoutInflater: LayoutInflater,
    tmp: List<ExpandableGroup<ContactItem>>,
) : ExpandableRecyclerViewAdapter<GroupVH, ChildVH>(tmp), FilterableAdapter {
    /**
     * Full unfiltered list, and the only list the selection flags are read from; the shown groups
     * are rebuilt from it on each filter call.
     */
    var data = emptyList<ContactItem>()
        private set
    /**
     * An empty query selects the grouping modes, while any non-empty query collapses the result
     * into one "Filter results" group; child rows also get it at bind time.
     */
    private var currentFilter = ""
    /**
     * Kept so refresh can apply the same card restriction again after update rebuilds the groups
     * without it.
     */
    private var currentCardId: Int? = null
    /**
     * Keyed by group title. Each grouping mode produces unique titles, so a title identifies one
     * header within the current mode.
     */
    private val selectedGroups = HashSet<String>()
    /**
     * Controls both how rows are bound and which click handlers they receive.
     */
    private var selectionMode = false
    override var connectionClickAction: (id: Int) -> Unit = {}
    override var selectedAction: () -> Unit = {}
    override var selectionModeEnteredByLongClick: () -> Unit = {}

    /**
     * Reads from data rather than the visible groups, so it counts every flagged item, including
     * ones that the current filter hides.
     */
    override fun selectedIds(): ArrayList<Int> =
        ArrayList(data.filter { it.isSelected }.map { it.connection_id })

    private fun clearSelected() {
        for (i in data.indices)
            data[i].isSelected = false
        selectedGroups.clear()
    }

    override fun setSelectionMode(isOn: Boolean) {
        // Selection is wiped only on the off-to-on transition, so switching it on while it is
        // already on keeps the current picks.
        if (selectionMode == false && isOn) {
            clearSelected()
        }
        selectionMode = isOn
        notifyDataSetChanged()
        // Reports the number of child rows currently shown, which is the sum over the visible
        // groups.
        filteredCount(groups.sumOf { it.itemCount })
    }

    /**
     * Toggles between selecting every visible item and selecting none; hidden items always end up
     * unselected. For example, with visible ids {1, 2} where only 1 is selected, allSelected is
     * false, so 1 and 2 become selected and a hidden 3 is cleared. With no visible items, all() is
     * true, so everything is cleared.
     */
    override fun selectAllOrNone() {
        val visibleIds = groups.flatMap { it.items }.map { (it as ContactItem).connection_id }.toSet()
        val allSelected = data.filter { it.connection_id in visibleIds }.all { it.isSelected }
        val targetState = !allSelected
        for (el in data) {
            el.isSelected = targetState && el.connection_id in visibleIds
        }
        selectedGroups.clear()
        // When selecting, every visible header is marked selected as well, which keeps headers in
        // step with their children.
        if(targetState) groups.forEach { selectedGroups.add(it.title) }
        selectedAction()
        notifyDataSetChanged()
    }

    /**
     * Fires the long-click callback before the flags change, leaves exactly one item flagged, and
     * issues no notify call of its own.
     */
    override fun selectOne(id: Int, position: Int) {
        selectionModeEnteredByLongClick()
        clearSelected()
        data.find { it.connection_id == id }?.isSelected = true
    }

    /**
     * Flips the flag on the item in data that matches the id, then redraws only the row at the
     * given flat position.
     */
    private fun changeItemSelection(id: Int, position: Int) {
        data.find { it.connection_id == id }?.run {
            isSelected = !isSelected
        }
        notifyItemChanged(position)
    }

    /**
     * Flags and group marks are cleared on the old list before the new one replaces it, and the
     * groups are then rebuilt using the stored query.
     */
    override fun update(data: List<ContactItem>) {
        clearSelected()
        this.data = data
        filter(currentFilter)
        expandAll()
    }

    override fun refresh() {
        data.let {
            update(it)
        }
        // Must run after update, because update's filter call rebuilds the groups without the card
        // restriction.
        filterWithCardId(currentCardId)
    }

    private fun groupByName(data: List<ContactItem>): List<ExpandableGroup<ContactItem>> {
        //when there is a filter then show all results in one group
        if (currentFilter.isNotEmpty()) {
            return arrayListOf(ExpandableGroup("Filter results", data))
        }
        val groups = ArrayList<ExpandableGroup<ContactItem>>()
        // Keys on the first character of name, so case matters: "a" and "A" form separate groups,
        // and an empty name goes into a group titled "".
        val groupsList = data.groupBy { it.name.firstOrNull()?.toString() ?: "" }
        groupsList.forEach { (key, value) ->
            groups.add(ExpandableGroup(key, value))
        }
        //normal sort
        if(groups.size>1){
            // Plain string ordering of the titles; items inside a group keep their input order.
            groups.sortBy { it.title }
        }
        return groups
    }

    private fun groupByLocation(data: List<ContactItem>): List<ExpandableGroup<ContactItem>> {
        //when there is a filter then show all results in one group
        if (currentFilter.isNotEmpty()) {
            return arrayListOf(ExpandableGroup("Filter results", data))
        }
        val groups = ArrayList<ExpandableGroup<ContactItem>>()
        // Items with no location share the group titled "", which the step below moves to the end.
        val groupsList = data.groupBy { it.getLocationFirstUpperCase()?:"" }
        groupsList.forEach { (key, value) ->
            groups.add(ExpandableGroup(key, value.sortedBy { it.nameOrCompanyName() }))
        }
        //normal sort
        if(groups.size>1){
            groups.sortBy { it.title }
        }
        //sorted once more
        val emptyGroupTitleLast = arrayListOf<ExpandableGroup<ContactItem>>().apply {
            addAll(groups.filter { it.title.isNotEmpty() }) //all others
            addAll(groups.filter { it.title.isEmpty() }) //without location
        }
        return emptyGroupTitleLast
    }

    /**
     * Group items by creation date: "13 Jan", "4 Apr, 2019" etc.,
     * then each group sorted by descending date
     */
    private fun groupByDate(data: List<ContactItem>): List<ExpandableGroup<ContactItem>> {
        //when there is a filter then show all results in one group
        if (currentFilter.isNotEmpty()) {
            return arrayListOf(ExpandableGroup("Filter results", data))
        }
        //today's title, yesterday's title etc.
        val now = System.currentTimeMillis()
        val currentDate = LocalDateTime.now()
        val currentYear = currentDate.year
        val todayStart = LocalDate.now()
        val yesterdayStart = todayStart.minusDays(1)
        val last7DaysStart = todayStart.minusDays(7)
        val specialDays = listOf(
            "Today" to todayStart,
            "Yesterday" to yesterdayStart,
            "Last 7 days" to last7DaysStart,
        ).map {
            it.first to it.second.atTime(0, 0)
        }
        val groups = ArrayList<ExpandableGroup<ContactItem>>()
        //add to group if group exists otherwise create and add
        fun addToGroup(cItem: ContactItem, givenTitle: String) {
            var title = givenTitle
            //if group is event then combine with group date
            if (cItem.eventName != null) {
                // For example, an item from an event named Expo created on the 13 Jan gets the
                // title "13 Jan - Expo", so events on the same day get separate groups.
                title = "$title - ${cItem.eventName}"
            }
            val group = groups.find { it.title == title }
            if (group == null) {
                groups.add(
                    ExpandableGroup(title, arrayListOf(cItem))
                )
            } else {
                group.items.add(cItem)
            }
        }
        //date, month and then year
        fun getNormalDateTitle(date: LocalDateTime): String {
            val currentDate = LocalDateTime.now()
            return if (date.year == currentYear) {
                "${date.dayOfMonth} ${date.monthShort()}"
            } else {
                "${date.dayOfMonth} ${date.monthShort()}, ${date.year}"
            }
        }
        // Each creation timestamp is converted to the device's default time zone before titling,
        // so the day boundaries follow local time.
        data.forEach { cItem ->
            val date =
                LocalDateTime.ofInstant(Instant.ofEpochMilli(cItem.createdTs), ZoneId.systemDefault())
            val groupTitle = getNormalDateTitle(date)
            addToGroup(cItem, groupTitle)
        }
        //sorting groups and their elements by descending date
        if(groups.size > 1){
            // Group order is taken from the first item added to each group, which happens before
            // the items are sorted on the next line.
            groups.sortByDescending { it.items.first().createdTs }
        }
        groups.forEach { it.items.sortByDescending { it.createdTs } }
        return groups
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupVH {
        val view = layoutInflater.inflate(R.layout.item_contact_group, parent, false)
        return GroupVH(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): ChildVH {
        val view = layoutInflater.inflate(R.layout.item_contact, parent, false)
        return ChildVH(view)
    }

    /**
     * Read only when groups are rebuilt, so changing it has no visible effect until filter or
     * filterWithCardId runs.
     */
    var groupBy: GroupBy = GroupBy.GROUP_BY_EVENT_DATE

    enum class GroupBy { GROUP_BY_EVENT_DATE, GROUP_BY_NAME, GROUP_BY_LOCATION }

    override var filteredCountListener: (Int) -> Unit = {}
    override var previouslyFilteredCount = -1

    override fun filter(query: String) {
        currentFilter = query
        val newData = contactFilter(data, query)
        //create groups
        val groups = when (groupBy) {
            GroupBy.GROUP_BY_EVENT_DATE -> groupByDate(newData)
            GroupBy.GROUP_BY_NAME -> groupByName(newData)
            GroupBy.GROUP_BY_LOCATION -> groupByLocation(newData)
        }
        // The groups are replaced directly and every group is marked expanded, so the flat row
        // positions are one header followed by all of its children.
        expandableList.groups = groups
        expandableList.expandedGroupIndexes = BooleanArray(groups.size)
        expandableList.expandedGroupIndexes.fill(true)
        notifyDataSetChanged()
        filteredCount(newData.size)
    }

    override fun filterWithCardId(id: Int?) {
        currentCardId = id
        val data = contactFilter(this.data, currentFilter).run {
            when {
                // A null id means no card restriction. A negative id keeps contacts with null or
                // empty myCardIds, and any other id keeps contacts whose myCardIds contains it,
                // while null myCardIds fails that test.
                id == null -> this
                id < 0 -> filter { it.myCardIds?.isEmpty() ?: true }
                else -> filter {
                    it.myCardIds?.contains(id) ?: false
                }
            }
        }
        val groups = when(groupBy){
            GroupBy.GROUP_BY_EVENT_DATE -> groupByDate(data)
            GroupBy.GROUP_BY_NAME -> groupByName(data)
            GroupBy.GROUP_BY_LOCATION -> groupByLocation(data)
        }
        expandableList.groups = groups
        expandableList.expandedGroupIndexes = BooleanArray(groups.size)
        expandableList.expandedGroupIndexes.fill(true)
        notifyDataSetChanged()
        filteredCount(data.size)
    }

    override fun onBindChildViewHolder(
        holder: ChildVH?,
        flatPosition: Int,
        group: ExpandableGroup<*>,
        childIndex: Int,
    ) {
        val item = (group.items[childIndex] as ContactItem)
        // The selection state is passed as null outside selection mode, which lets the holder tell
        // "no checkbox" apart from "unchecked".
        holder?.bind(item, currentFilter, item.isSelected.takeIf { selectionMode })
        holder?.animateSelectionMode(selectionMode)

        // Handlers are reassigned on every bind because recycled holders keep the listeners from
        // their previous item.
        if (selectionMode) {
            holder?.view?.setOnClickListenerWithLogging {
                changeItemSelection(item.connection_id, flatPosition)
                //group selection could be changed if all children selected by clicking child
                recalculateGroupSelection(group)
                // Runs after the child toggle and the header resync, so the callback observes the
                // final state of both.
                selectedAction()
            }
            // Consumes long presses with no action while selecting, so they do not restart single
            // selection.
            holder?.view?.setOnLongClickListener {
                true
            }
        } else {
            // Outside selection mode, both an avatar tap and a long press on the row enter
            // selection with only this item picked.
            holder?.avatar?.setOnClickListenerWithLogging {
                selectOne(item.connection_id, flatPosition)
            }
            holder?.view?.setOnClickListenerWithLogging {
                connectionClickAction(item.connection_id)
            }
            holder?.view?.setOnLongClickListener {
                selectOne(item.connection_id, flatPosition)
                true
            }
        }
    }

    /**
     * A header tap flips the group's mark, then applies the new state to the matching item in data
     * for each child id.
     */
    private fun changeItemsSelection(group: ExpandableGroup<*>?) {
        if (group == null) return
        val newState = !selectedGroups.contains(group.title)
        if (newState) {
            selectedGroups.add(group.title)
        } else {
            selectedGroups.remove(group.title)
        }
        group.items?.forEach { ci ->
            data.find { it.connection_id == (ci as ContactItem).connection_id }?.run {
                isSelected = newState
            }
        }
        // Redraws the header row and the rows that follow it, relying on every group being
        // expanded so the children sit directly after the header.
        val indexes = arrayListOf<Int>()
        val startIdx = expandableList.getFlattenedGroupIndex(group)
        indexes.add(startIdx)
        indexes.addAll((startIdx..startIdx + group.itemCount).toList())
        indexes.forEach { notifyItemChanged(it) }
    }

    /**
     * Keeps the header mark in step after a single child changes, and redraws the header only when
     * its mark actually flips.
     */
    private fun recalculateGroupSelection(group: ExpandableGroup<*>) {
        if (group.itemCount == 0) return
        // Reads the flags from the group's own items, not from data.
        val isAllChildrenSelected = group.items.all { (it as ContactItem).isSelected }
        val index = expandableList.getFlattenedGroupIndex(group)
        val isSelectedFromSet = selectedGroups.contains(group.title)
        if (isAllChildrenSelected && !isSelectedFromSet) {
            selectedGroups.add(group.title)
            notifyItemChanged(index)
        }
        if (!isAllChildrenSelected && isSelectedFromSet) {
            selectedGroups.remove(group.title)
            notifyItemChanged(index)
        }
    }

    override fun onBindGroupViewHolder(holder: GroupVH?, flatPosition: Int, group: ExpandableGroup<*>) {
        if (selectionMode) {
            holder?.view?.setOnClickListenerWithLogging {
                // Toggles the whole group, then reports the change.
                changeItemsSelection(group)
                selectedAction()
            }
        } else {
            holder?.view?.setOnClickListenerWithLogging {
                //open dialog
                showDialog.invoke()
            }
        }
        // The selection state is null outside selection mode, just as for child rows, and a null
        // title is shown as an empty string.
        holder?.bind(
            title = group.title ?: "",
            selection = selectedGroups.contains(group.title).takeIf { selectionMode }
        )
    }

    var showDialog: () -> Unit = {}

    /**
     * Returns the flat adapter position of the first row whose key starts with symbol, for fast
     * scrolling. It builds one character per row, ' ' for each header and a key initial for each
     * child. For example, groups [Anna, Alex] and [Bob] in name mode give [' ', 'A', 'A', ' ',
     * 'B'], so 'B' returns 4.
     */
    fun positionOfGroupWithChar(symbol: Char): Int {
        //create list of symbols
        val chars = arrayListOf<Char>()
        //listBy is a field getter
        val listBy: (ContactItem) -> String? = when (groupBy) {
            // The date grouping mode searches by name or company initial, because only location
            // and name modes have their own keys.
            GroupBy.GROUP_BY_LOCATION -> ContactItem::getLocationFirstUpperCase
            GroupBy.GROUP_BY_NAME -> ContactItem::name
            else -> ContactItem::nameOrCompanyName
        }
        groups.forEach { group ->
            (group.items as List<ContactItem>).let { contactList ->
                //need to add space character as a title
                chars.add(' ')
                // Rows whose key is missing or empty count as ' ', the same as a header.
                chars.addAll(contactList.map { listBy(it)?.firstOrNull() ?: ' ' })
            }
        }
        val index = chars.indexOf(symbol)
        // A symbol that is not found returns 1, the first child of the first group.
        return if (index < 0) 1 else index //0 is a title so we need to skip it in search
    }

    /**
     * Uses the same flat-row mirroring as the character search, with the key being the short month
     * name joined to the year from each item's local creation time and "" for headers. It returns
     * the first matching row, or 0 when none matches.
     */
    fun positionOfGroupWithDate(monthShort: String, year: Int): Int {
        //create list of keys
        val chars = arrayListOf<String>()

        fun keyFor(monthShort: String, year: Int) = "$monthShort$year"
        groups.forEach { group ->
            (group.items as List<ContactItem>).let { contactList ->
                contactList.firstOrNull()?.also { contact ->
                }
                //need to add empty key as a title
                chars.add("")
                chars.addAll(contactList.map {
                    val date = LocalDateTime.ofInstant(Instant.ofEpochMilli(it.createdTs), ZoneId.systemDefault())
                    keyFor(date.monthShort(), date.year)
                })
            }
        }
        val index = chars.indexOf(keyFor(monthShort, year))
        return if (index < 0) 0 else index
    }

    private fun expandAll() {
    }
}
