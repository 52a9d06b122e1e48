/*
 * Hosts the events navigation graph and manages the toolbar around it: the up icon, a separate
 * title view and a loading mode. Navigation changes call updateNavigateUpButtonState, which swaps
 * the up icon between root and inner screens. At the root, the home button opens settings rather
 * than going back. setLoadingState and releaseLoadingState bracket work: they hide menu items,
 * show a progress bar and can block clicks, back and up. Titles set while loading are held back
 * until release.
 */
package com.welrinix.cards.ui.screens.events

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment

import com.welrinix.base.ARG_EVENT_ID
import com.welrinix.base.BaseActivity
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.bundleOf

import timber.log.Timber

class Activity : BaseActivity(R.layout.activity_events, arrayOf(R.id.main)), NavController.OnDestinationChangedListener {

    override val navHostFragment: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.content) as NavHostFragment

    override val nav: NavController
        get() = navHostFragment.navController

    /**
     * Back and up are ignored only while both this flag and isBlockingUI are true.
     */
    private var isLoading: Boolean = false
    private var isBlockingUI: Boolean = false

    private var optionsMenu: Menu? = null

    private var currentTitle: String = ""
    /**
     * Title to restore when loading ends; it is snapshotted in setLoadingState and kept current by
     * the title setters while not loading.
     */
    private var titleBeforeLoading: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        // Only on a fresh start, so recreating the activity does not push the details screen a
        // second time.
        if (savedInstanceState == null)
            handleDeepLink()
    }

    private fun handleDeepLink() {
        if (intent.extras != null && intent.extras.containsKey(ARG_EVENT_ID)) {
            // The default 0 is not reached, because the key was checked just above.
            val eventId = intent.getIntExtra(ARG_EVENT_ID, 0)
            nav.navigate(R.id.action_main_to_details, bundleOf(ARG_EVENT_ID to eventId))
        }
    }

    private fun init() {
        // The visible title lives in the separate toolbar_title view, so the toolbar's own title
        // is blanked.
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_schedule)

        nav.addOnDestinationChangedListener(this)
    }

    override fun updateNavigateUpButtonState(currentDestinationId: Int?) {
        // At the root the same home button opens settings, as handled in onOptionsItemSelected.
        if (atRoot(currentDestinationId))
            supportActionBar?.setHomeAsUpIndicator(R.drawable.rd_ic_menu_settings)
        else
            supportActionBar?.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24_events)
    }

    override fun hideActionBar() {
    }

    override fun showActionBar() {
    }

    override fun occupyActionBar(occupy: Boolean) {
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        updateNavigateUpButtonState(destination.id)
    }

    // Closes the screen when events mode has been turned off
    private fun checkEventsHidden(): Boolean {
       if(!DataRepository.isEventsMode) {
           finish()
           return true
       }
        return false
    }

    override fun onBackPressed() {
        if(checkEventsHidden())
            return

        // Blocking mode swallows back so the user cannot leave mid-operation.
        if(isLoading && isBlockingUI) {
            Timber.w("ignoring back click because of 'isLoading && isBlockingUI'")
            return
        }

        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        if(isLoading && isBlockingUI) {
            Timber.w("ignoring nav up because of 'isLoading && isBlockingUI'")
            return true
        }

        hideKeyboard()

        return super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(checkEventsHidden())
            return true

        // Off the root, the item is left unhandled, so AppCompat routes the home press to
        // onSupportNavigateUp.
        if(!atRoot())
            return false

        when(item?.itemId) {
            android.R.id.home -> {
                nav.navigate(R.id.action_main_to_settings)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setTitle(titleId: Int) {
        currentTitle = getString(titleId)

        // While loading, the new title is only remembered in currentTitle; it is shown when
        // releaseLoadingState restores titleBeforeLoading.
        if(isLoading)
            return

        titleBeforeLoading = currentTitle
        findViewById<TextView>(R.id.toolbar_title).text = currentTitle
    }

    override fun setTitleString(title: String) {
        currentTitle = title

        if(isLoading)
            return

        titleBeforeLoading = currentTitle
        findViewById<TextView>(R.id.toolbar_title).text = currentTitle
    }

    override fun setLoadingState(titleRes: Int, blockUI: Boolean) {
        findViewById<View>(R.id.loading_clicks_interceptor).visible(blockUI)
        isLoading = true
        isBlockingUI = blockUI
        // Saves the title shown now, so it can be put back after the loading title.
        titleBeforeLoading = currentTitle
        findViewById<TextView>(R.id.toolbar_title).text = getString(titleRes)
        updateLoadingAppBarState()
    }

    /**
     * Works in two phases. With doneTitleRes, it shows that title and the done indicator, then
     * calls itself with null after 1500 ms. The null pass clears the flags, restores the title and
     * menu, hides the click interceptor and runs the caller's action.
     */
    override fun releaseLoadingState(doneTitleRes: Int?, _doneAction: () -> Unit) {

        val doneAction = {
            findViewById<View>(R.id.loading_clicks_interceptor).visible(false)
            _doneAction()
        }

        // With a done title, show it with the done indicator briefly before releasing
        doneTitleRes?.let {
            findViewById<TextView>(R.id.toolbar_title).text = getString(it)
            findViewById<ProgressBar>(R.id.loading_progress).visible(false)
            findViewById<ImageView>(R.id.done_progress_indicator).visible(true)
            // The timer is added to obsTimer, and its result is observed on the main thread
            // because it touches views.
            obsTimer += Observable.timer(1500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    releaseLoadingState(null, doneAction)
                }

        } ?: run {
            isLoading = false
            isBlockingUI = false
            // Runs after isLoading is cleared, otherwise setTitleString would return early without
            // updating the view.
            setTitleString(titleBeforeLoading)
            updateLoadingAppBarState()
            doneAction()
        }
    }

    private fun updateLoadingAppBarState() {
        // The value is copied into a local for use inside the menu lambda below.
        val isLoading = this.isLoading

        optionsMenu?.let {
            (0 until it.size()).forEach { i: Int ->
                it.getItem(i).isVisible = !isLoading
            }
        }

        findViewById<ProgressBar>(R.id.loading_progress).visible(isLoading)
        findViewById<ImageView>(R.id.done_progress_indicator).visible(false)

        // Blocking mode also removes the up button, matching the nav-up guard in
        // onSupportNavigateUp.
        if(isBlockingUI) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu reference is kept so that updateLoadingAppBarState can hide or show every item.
        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }
}
