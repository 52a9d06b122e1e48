/*
 * Keeps a name-sorted contact list and shows a filtered view of it in a RecyclerView, where row
 * clicks either open a connection or toggle selection. update stores and sorts the data and
 * reapplies the text filter, and filterWithCardId can narrow the result further by card id. Both
 * rebuild dataFiltered, which drives the item count and binding. Selected ids live in
 * selectedItemIds, which is cleared on new data or on entering selection mode, and each filter
 * change reports the visible count through filteredCount.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrinix.cards.R
import com.welrinix.cards.utils.setOnClickListenerWithLogging

class SimpleAdapter(val layoutInflater: LayoutInflater) :
    RecyclerView.Adapter<SimpleAdapter.VH>(), FilterableAdapter {

    /**
     * Full sorted list; dataFiltered is the subset that is bound to rows.
     */
    private var data = ArrayList<ContactItem>()

    private var dataFiltered = ArrayList<ContactItem>()
    /**
     * The last query and card id are kept so that refresh can reapply both.
     */
    private var currentFilter = ""
    private var currentCardId: Int? = null
    override var connectionClickAction: (Int) -> Unit = {}
    override var selectedAction: () -> Unit = {}
    private var selectionMode = false
    private val selectedItemIds = HashSet<Int>()
    override fun selectedIds() = ArrayList(selectedItemIds)
    override var selectionModeEnteredByLongClick: () -> Unit = {}
    override var previouslyFilteredCount = -1
    override var filteredCountListener: (filteredItemCount: Int) -> Unit = {}

    override fun setSelectionMode(mode: Boolean) {
        // The selection is cleared only on the switch from off to on, so calling this again with
        // true keeps the picked ids.
        if (!selectionMode && mode) {
            selectedItemIds.clear()
        }
        selectionMode = mode
        notifyDataSetChanged()
        filteredCount(itemCount)
    }

    override fun selectAllOrNone() {
    }

    /**
     * Replaces any selection with this single id and leaves redrawing to the long-click callback.
     */
    override fun selectOne(id: Int, position: Int) {
        selectedItemIds.clear()
        selectedItemIds.add(id)
        selectionModeEnteredByLongClick()
    }

    /**
     * Toggles the id and rebinds only the row at this position.
     */
    private fun changeItemSelection(id: Int, position: Int) {
        if (selectedItemIds.contains(id)) {
            selectedItemIds.remove(id)
        } else {
            selectedItemIds.add(id)
        }
        notifyItemChanged(position)
    }


    override fun update(data: List<ContactItem>) {
        selectedItemIds.clear()
        this.data = ArrayList(data)
        // Lists with zero or one item need no sort.
        if (this.data.size > 1) {
            this.data.sortBy { it.name }
        }
        // This applies only the text filter; any card-id filter is dropped until filterWithCardId
        // runs again.
        filter(this.currentFilter)
    }

    override fun refresh() {
        // Reapplies the text filter and then the card filter, for example query "an" and card id
        // 3; the selection is cleared along the way.
        update(this.data)
        filterWithCardId(this.currentCardId)
    }


    override fun filter(query: String) {
        currentFilter = query
        dataFiltered = contactFilter(data, query)
        notifyDataSetChanged()
        filteredCount(dataFiltered.size)
    }


    override fun filterWithCardId(id: Int?) {
        currentCardId = id
        // The text filter runs first; a negative id keeps contacts whose myCardIds is null or
        // empty, and a positive id such as 5 keeps only those whose myCardIds contains 5.
        val data = contactFilter(this.data, currentFilter)
        if (id == null) {
            // Shows every contact that matches the current text filter.
            this.dataFiltered = data
            // show all
        } else if (id < 0) {
            // show without any card ids
            this.dataFiltered =
                ArrayList(data.filter { it.myCardIds?.isEmpty() ?: true })
        } else {
            // show cards with passed in card id
            this.dataFiltered =
                ArrayList(data.filter { it.myCardIds?.contains(id) ?: false })
        }
        notifyDataSetChanged()
        filteredCount(dataFiltered.size)
    }

    override fun getItemCount() = dataFiltered.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = layoutInflater.inflate(R.layout.item_contact, parent, false)
        return VH(view)
    }


    override fun onBindViewHolder(holder: VH, position: Int) {

        // Positions index the filtered list, not data.
        val item = dataFiltered[position]

        holder.bind(
            item,
            currentFilter,
            if (selectionMode) selectedItemIds.contains(item.connection_id)
            else null
        )

        if (selectionMode) {

            holder.view.setOnClickListenerWithLogging {
                changeItemSelection(item.connection_id, position)
                selectedAction.invoke()
            }
            // Consumes long clicks so they do nothing while selecting.
            holder.view.setOnLongClickListener {
                return@setOnLongClickListener true
            }
        } else {

            holder.avatar.setOnClickListenerWithLogging {
                selectOne(item.connection_id, position)
            }

            holder.view.setOnClickListenerWithLogging {
                connectionClickAction(item.connection_id)
            }

            // Returning true stops the long press from also firing the click.
            holder.view.setOnLongClickListener {
                selectOne(item.connection_id, position)
                return@setOnLongClickListener true
            }
        }
    }

    inner class VH(override val view: View, override var viewInSelectionMode: Boolean = false) :
        RecyclerView.ViewHolder(view), NamesVH
}
