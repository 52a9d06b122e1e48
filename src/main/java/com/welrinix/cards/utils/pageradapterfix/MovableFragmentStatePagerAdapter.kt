package com.welrinix.cards.utils.pageradapterfix

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter

/**
 * A FragmentStatePagerAdapter whose pages are keyed by [getItemId] instead of by position, so
 * pages can be inserted, removed or moved: a page whose id is still present keeps its fragment
 * (or its saved state) at its new position, and a page whose id is gone is dropped.
 */
abstract class MovableFragmentStatePagerAdapter(private val fragmentManager: FragmentManager) : PagerAdapter() {

    private var curTransaction: FragmentTransaction? = null
    private var currentPrimaryItem: Fragment? = null

    private val fragments = HashMap<String, Fragment>()
    private val savedStates = HashMap<String, Fragment.SavedState?>()

    /** The fragment for the page at [position]; called only when no live fragment has its id. */
    abstract fun getItem(position: Int): Fragment

    /** A stable id of the page at [position]. */
    abstract fun getItemId(position: Int): String

    private fun idOf(fragment: Fragment): String? =
        fragments.entries.firstOrNull { it.value === fragment }?.key

    private fun transaction(): FragmentTransaction =
        curTransaction ?: fragmentManager.beginTransaction().also { curTransaction = it }

    override fun startUpdate(container: ViewGroup) {
        if (container.id == View.NO_ID) {
            throw IllegalStateException("ViewPager with adapter $this requires a view id")
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val id = getItemId(position)
        fragments[id]?.let { return it }

        val fragment = getItem(position)
        savedStates.remove(id)?.let { fragment.setInitialSavedState(it) }
        fragment.setMenuVisibility(false)
        fragments[id] = fragment
        transaction().add(container.id, fragment)
        transaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment
        val id = idOf(fragment)
        if (id != null) {
            fragments.remove(id)
            // The state is kept only for pages that still exist; a removed page starts fresh if it comes back.
            if (fragment.isAdded && (0 until count).any { getItemId(it) == id }) {
                savedStates[id] = fragmentManager.saveFragmentInstanceState(fragment)
            }
        }
        if (fragment === currentPrimaryItem) currentPrimaryItem = null
        transaction().remove(fragment)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val fragment = obj as Fragment
        if (fragment !== currentPrimaryItem) {
            currentPrimaryItem?.let {
                it.setMenuVisibility(false)
                if (it.isAdded) transaction().setMaxLifecycle(it, Lifecycle.State.STARTED)
            }
            fragment.setMenuVisibility(true)
            transaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            currentPrimaryItem = fragment
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        curTransaction?.let {
            curTransaction = null
            it.commitNowAllowingStateLoss()
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = (obj as Fragment).view === view

    /** The new position of a page by its id, or POSITION_NONE when its id is gone. */
    override fun getItemPosition(obj: Any): Int {
        val id = idOf(obj as Fragment) ?: return POSITION_NONE
        for (i in 0 until count) {
            if (getItemId(i) == id) return i
        }
        return POSITION_NONE
    }

    override fun notifyDataSetChanged() {
        // Saved states of ids that are gone are dropped.
        val ids = (0 until count).map { getItemId(it) }.toHashSet()
        savedStates.keys.retainAll(ids)
        super.notifyDataSetChanged()
    }

    override fun saveState(): Parcelable? {
        val state = Bundle()
        state.putStringArrayList(KEY_STATE_IDS, ArrayList(savedStates.keys))
        savedStates.entries.forEachIndexed { i, entry -> state.putParcelable("$KEY_STATE$i", entry.value) }
        val ids = ArrayList<String>()
        fragments.entries.filter { it.value.isAdded }.forEachIndexed { i, entry ->
            ids.add(entry.key)
            fragmentManager.putFragment(state, "$KEY_FRAGMENT$i", entry.value)
        }
        state.putStringArrayList(KEY_FRAGMENT_IDS, ids)
        return state
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        val bundle = state as? Bundle ?: return
        bundle.classLoader = loader
        savedStates.clear()
        fragments.clear()
        bundle.getStringArrayList(KEY_STATE_IDS)?.forEachIndexed { i, id ->
            savedStates[id] = bundle.getParcelable("$KEY_STATE$i")
        }
        bundle.getStringArrayList(KEY_FRAGMENT_IDS)?.forEachIndexed { i, id ->
            fragmentManager.getFragment(bundle, "$KEY_FRAGMENT$i")?.let {
                it.setMenuVisibility(false)
                fragments[id] = it
            }
        }
    }

    companion object {
        private const val KEY_STATE_IDS = "state_ids"
        private const val KEY_STATE = "state_"
        private const val KEY_FRAGMENT_IDS = "fragment_ids"
        private const val KEY_FRAGMENT = "fragment_"
    }
}
