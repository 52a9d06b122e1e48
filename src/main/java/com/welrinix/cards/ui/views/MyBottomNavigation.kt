/*
 * Renders a three-item bottom bar and swaps the matching screen into the content container through
 * the child fragment manager handed to setup(). setup() must run before any tab is used, because
 * navigateTo() and findFirstNavFragment() go through that manager. Each navigation records its tag
 * on a shared stack, and close() walks back down that stack when the host handles a back press.
 * The cards and contacts tabs change the highlighted item. The scan item only calls the callback
 * given to setup(). A repository stream toggles the bar's visibility until dispose() clears the
 * subscription.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.welrinix.base.BaseCustomView
import com.welrinix.base.BaseFragment
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.rxkotlin.plusAssign

const val TAG_CARDS = "TAG_CARDS"
const val TAG_CONTACTS = "TAG_CONTACTS"
const val TAG_SCAN = "TAG_SCAN"

class MyBottomNavigation(context: Context, attrs: AttributeSet?) :
    BaseCustomView(context, attrs, R.layout.my_bottom_navigation) {

    companion object {
        /**
         * Lives in the companion object, so one history is shared by every instance of this view
         * and kept across view recreation; the last element is the screen currently on top.
         */
        val navStack = arrayListOf<String>()
    }

    private var fragmentManager: FragmentManager? = null
    private var scanClickListener: (() -> Unit)? = null
    /**
     * Used to ignore taps on the tab already shown; it is set before the transaction commits.
     */
    private var currentTag: String? = null  // track current tag

    private val colorNormal = ContextCompat.getColor(context, R.color.RD_gray)
    private val colorSelected = ContextCompat.getColor(context, R.color.RD_accent)

    val fragmentContacts: BaseFragment<*> = com.welrinix.cards.ui.screens.cards.contacts.Fragment().apply {
        customTag = TAG_CONTACTS
    }

    /**
     * A getter, so every access builds a new cards fragment, unlike the contacts and scan
     * fragments, which are built once per view.
     */
    val fragmentCards: BaseFragment<*>
        get() = com.welrinix.cards.ui.screens.cards.main.Fragment().apply {
            customTag = TAG_CARDS
        }

    val fragmentScan: BaseFragment<*> = com.welrinix.cards.ui.screens.cards.scan.Fragment().apply {
        customTag = TAG_SCAN
    }

    init {

        // SET UP OBSERVERS
        obs += DataRepository.navigationSetVisible.subscribe{
            // Each emitted boolean shows or hides the bar, so any code can toggle it through the
            // repository.
            findViewById<ConstraintLayout>(R.id.bottom_navigation_layout).visible(it)
        }
    }

    fun setup(
        childFragmentManager: FragmentManager,
        scanClickListener: () -> Unit,
    ) {
        this.fragmentManager = childFragmentManager
        this.scanClickListener = scanClickListener

        findViewById<LinearLayout>(R.id.item_cards).setOnClickListenerWithLogging { navigateToCards() }
        findViewById<LinearLayout>(R.id.item_scan).setOnClickListenerWithLogging { navigateToScan() }
        findViewById<LinearLayout>(R.id.item_contacts).setOnClickListenerWithLogging { navigateToContacts() }

        // restore the highlight for a nav fragment that is already present, otherwise open cards
        findFirstNavFragment()?.let {
            currentTag = it.customTag
            highlight(it.customTag!!)
        } ?: navigateToCards()
    }

    // find the first nav fragment already held by the fragment manager
    private fun findFirstNavFragment(): BaseFragment<*>? {
        // Returns the first fragment, in the manager's order, whose customTag is one of the three
        // tab tags; other fragments are skipped.
        return fragmentManager?.fragments?.firstNotNullOfOrNull { fragment ->
            if (fragment is BaseFragment<*>) {
                when (fragment.customTag) {
                    TAG_SCAN -> fragment
                    TAG_CONTACTS -> fragment
                    TAG_CARDS -> fragment
                    else -> null
                }
            } else null
        }
    }

    private fun resetState() {
        findViewById<ImageView>(R.id.item_cards_icon).setImageResource(R.drawable.ic_nav_cards)
        findViewById<ImageView>(R.id.item_scan_icon).setImageResource(R.drawable.ic_nav_scan)
        findViewById<ImageView>(R.id.item_contacts_icon).setImageResource(R.drawable.ic_nav_contacts)

        findViewById<TextView>(R.id.item_cards_label).setTextColor(colorNormal)
        findViewById<TextView>(R.id.item_scan_label).setTextColor(colorNormal)
        findViewById<TextView>(R.id.item_contacts_label).setTextColor(colorNormal)
    }

    private fun highlight(tag: String) {
        // Clearing every item first leaves at most one highlighted; TAG_SCAN has no branch, so it
        // leaves all items in the normal state.
        resetState()
        when (tag) {
            TAG_CARDS -> {
                findViewById<ImageView>(R.id.item_cards_icon)
                    .setImageResource(R.drawable.ic_nav_cards_selected)
                findViewById<TextView>(R.id.item_cards_label)
                    .setTextColor(colorSelected)
            }

            TAG_CONTACTS -> {
                findViewById<ImageView>(R.id.item_contacts_icon)
                    .setImageResource(R.drawable.ic_nav_contacts_selected)
                findViewById<TextView>(R.id.item_contacts_label).
                setTextColor(colorSelected)
            }
        }
    }

    private fun navigateToCards(addToBackStack: Boolean = true) {
        // Repeated taps on the tab already shown are ignored.
        if (currentTag == TAG_CARDS) return
        navigateTo(fragmentCards, addToBackStack, TAG_CARDS)
        highlight(TAG_CARDS)
    }

    private fun navigateToContacts(addToBackStack: Boolean = true) {
        if (currentTag == TAG_CONTACTS) return
        navigateTo(fragmentContacts, addToBackStack, TAG_CONTACTS)
        highlight(TAG_CONTACTS)
    }

    private fun navigateToScan() { scanClickListener?.invoke() }

    private fun navigateTo(fragment: BaseFragment<*>, addToBackStack: Boolean, tag: String) {
        if (addToBackStack)
            // The tag is pushed before the transaction, so the stack changes even when
            // fragmentManager is still null.
            fragment.customTag?.let{ navStack.add(it) }

        val transaction = fragmentManager?.beginTransaction()
        currentTag = tag
        transaction?.replace(R.id.content_fragment, fragment)
        transaction?.commit()
    }


    fun close(): Boolean {
        // Cards on top returns true at once, with nothing popped.
        if(navStack.lastOrNull() == TAG_CARDS)
            return true

        // Returns true with one entry or an empty stack. With [CARDS, CONTACTS] it returns false
        // after going back to cards.
        val isClosing = navStack.size <= 1
        if(!isClosing)
            navigateBack()

        return isClosing
    }

    // cleanup
    fun dispose() {
        obs.clear()
    }

    // PRIVATE FUN
    private fun navigateBack(){
        // Going back always shows the bar again, in case a screen hid it.
        DataRepository.navigationSetVisible.onNext(true)

        // Pops the current screen and replaces the content with the new top without pushing it
        // again; an empty stack or another tag leaves the content unchanged.
        navStack.removeAt(navStack.lastIndex)
        val tag = navStack.lastOrNull()
        when(tag) {
            TAG_CARDS -> navigateToCards(addToBackStack = false)
            TAG_CONTACTS -> navigateToContacts(addToBackStack = false)
        }
    }
}
