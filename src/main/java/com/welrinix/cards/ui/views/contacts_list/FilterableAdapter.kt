package com.welrinix.cards.ui.views.contacts_list

/**
 * Filterable: functions
 */
interface FilterableAdapter {
    fun selectedIds(): ArrayList<Int>
    fun setSelectionMode(mode: Boolean)
    fun selectAllOrNone()
    fun selectOne(id: Int, position: Int)
    fun update(data: List<ContactItem>)
    fun refresh()
    fun filter(query: String)
    fun filterWithCardId(id:Int?)


    /**Filtered: fields */
    var previouslyFilteredCount: Int
    /**Filtered: fields... and processing */
    var filteredCountListener: (Int) -> Unit
    /** Notifies the listener only when the count has changed */
    fun filteredCount(count: Int) {
        // Equal counts return early, so starting from 0, counts 5, 5, 3 notify 5 and 3.
        if (previouslyFilteredCount == count) return
        // Stored before notifying, so a listener reporting the same count again is ignored.
        previouslyFilteredCount = count
        filteredCountListener.invoke(count)
    }


    /**Click actions: fields */
    var selectionModeEnteredByLongClick: () -> Unit
    /**Click actions: fields */
    var selectedAction: () -> Unit
    /**Click actions: fields */
    var connectionClickAction: (Int) -> Unit
}
