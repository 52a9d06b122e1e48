/*
 * Screen shown when the user has no cards: it asks NoCardsViewModel to update on first setup and
 * on every resume, then reacts to its loading, cloned-card and card-count streams. The add button
 * opens a bottom sheet offering camera scanning, which is gated by a camera permission request, or
 * creating a card from scratch. Results that arrive in onActivityResult are handed straight to the
 * view model. Rapid taps on the add label are counted per five-second slot, and enough of them
 * switch on production logging through DataRepository.
 */
package com.welrinix.cards.ui.screens.cards.main.nocards

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welrinix.base.ARG_ACTION_SCAN_MY_CARD
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.views.BigButton
import com.welrinix.cards.ui.views.MyBottomSheet
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.screenHeight
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * When usePadding is true, initViews gives the root layout 12dp of horizontal padding, converted
 * to pixels for the device density.
 */
class NoCardsFragment(val usePadding: Boolean = false) : BaseFragment<NoCardsViewModel>(R.layout.fragment_no_cards, viewModelClass = NoCardsViewModel::class.java) {

    /**
     * Holds the latest result of the card-count check: true once the count reported is above zero.
     */
    private var cloneButtonVisibility = false
    /**
     * One full screen height, so a view translated by this amount ends up entirely above or below
     * its resting position.
     */
    private val ANIMATION_V_SHIFT = screenHeight.toFloat()
    private val ANIMATION_DURATION = 500L

    override fun initViews() {

        uiState(false)
        viewModel.update()

        if (usePadding) {
            requireView().findViewById<FrameLayout>(R.id.root_lay).setPadding(requireActivity().dip(12), 0, requireActivity().dip(12), 0)
        }
    }

    override fun onResume() {
        // Runs the update again on each return to the screen, so cards added elsewhere are
        // reflected in the count.
        viewModel.update()
        super.onResume()
    }

    private fun uiState(cloneAvailable: Boolean) {
    }

    override fun initObservers() {

        viewModel.loading.observe(this, ::observeOnLoading)

        viewModel.clonedCard.observe(this, ::observeOnClonedCard)

        viewModel.userCardsCount.observe(this, ::observeOnCardsCount)

    }

    private fun observeOnCardsCount(req: Request<Int>) {
        if (req.state == RequestState.DONE) {
            // Only a DONE request is read, and its data must be non-null there. For example, a
            // count of 3 gives true and a count of 0 gives false.
            cloneButtonVisibility = req.data!! > 0
            updateCloneButtonVisibility(cloneButtonVisibility)
        }
    }

    private fun observeOnClonedCard(req: Request<API_Card>) {
        // On success the DB refresh subject receives true; the view model's streams then pick up
        // the cloned card.
        observeOnUiState(req, doneAction = {
            uiState(false)
            DataRepository.refreshCardsFromDB.onNext(true)
        }, gracefulDoneMessage = R.string.auto_doneAction)
    }

    private fun checkScanPermissions() {
        val permission = RxPermissions(this)
        // The subscription is added to obs, and navigation only happens later, once the permission
        // answer arrives.
        obs += permission.request(Manifest.permission.CAMERA).subscribe { granted ->
            if (granted) {
                nav.navigate(R.id.action_navigation_to_scan, bundleOf(ARG_ACTION_SCAN_MY_CARD to true))
            } else {
                // The alert cannot be cancelled, so the OK button is the only way to close it.
                requireActivity().alert {
                    messageResource = R.string.deprecated_message_need_camera_permission
                    positiveButton(R.string.auto_ok) {}
                    isCancelable = false
                }.show()
            }
        }
    }

    override fun initActions() {

        requireView().findViewById<ImageView>(R.id.big_button_add).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.add_new_card_action)
            showAddDialog()
        }

        requireView().findViewById<TextView>(R.id.label_add_new_card).setOnClickListenerWithLogging {
            // These label taps feed the hidden fast-click counter below.
            registerFastClick()
        }

    }

    /**
     * slideToTop and slideToTopRestore form a pair: the first speeds up while moving the view one
     * screen up, and the second slows down while bringing it back to 0.
     */
    private fun slideToTop(target: View) {
        target.visible(true)

        target.animate()
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .translationY(-ANIMATION_V_SHIFT)
    }

    private fun slideToTopRestore(target: View) {
        target.visible(true)

        target.animate()
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(DecelerateInterpolator())
                .translationY(0F)
    }

    private fun slideFromBottom(target: View) {
        target.visible(true)

        target.animate()
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(DecelerateInterpolator())
                .translationY(0F)
    }

    /**
     * This is the reverse of slideFromBottom: the view speeds up while moving one screen height
     * down.
     */
    private fun slideFromBottomRestore(target: View) {
        target.visible(true)

        target.animate()
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .translationY(ANIMATION_V_SHIFT)
    }

    private fun updateCloneButtonVisibility(visible: Boolean) {
    }

    private fun showAddDialog() {
        // Inflating with a null parent means layout_ attributes on the sheet's root view are not
        // applied.
        val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_main_add, null)

        val sheet = MyBottomSheet(
                fragment = this,
                contentView = sheetView
        )

        // The permission check starts before the sheet is dismissed, and its result is handled
        // asynchronously in checkScanPermissions.
        sheetView.findViewById<BigButton>(R.id.option_scan).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.add_new_card_scan_action)
            checkScanPermissions()
            sheet.dismiss()
        }

        sheetView.findViewById<BigButton>(R.id.option_create).setOnClickListenerWithLogging {
            Analytics.yieldTimingFirebase(Analytics.FirebaseEventName.before_first_card)
            Analytics.logEventFirebase(Analytics.FirebaseEventName.add_new_card_from_scratch_action)
            nav.navigate(R.id.action_navigation_to_addedit)
            sheet.dismiss()
        }

        sheet.show()
    }

    private fun cloneDialog() {
        // An empty card list ends the flow. The dialog is also skipped when the host is not
        // Activity, because the safe cast yields null.
        viewModel.updateCards { cards ->
            if (cards.isEmpty()) return@updateCards
            (activity as? Activity)?.showCloneDialog(cards, viewModel::cloneCard)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.onActivityResult(this.activity, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun observeOnLoading(it: Request<Boolean>) {

        // A true value picks auto_ok, while false or null picks the login-success string.
        val message = if (it.data ?: false) {
            R.string.auto_ok
        } else {
            R.string.deprecated_toast_login_successfull
        }

        observeOnUiState(it, doneAction = {
            if (it.data!!) {
                nav.navigate(R.id.action_main_to_addedit)
            } else {
                DataRepository.refreshCardsFromDB.onNext(false)
            }
        }, errorAction = {
            obsTimer += Observable
                    .timer(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // On error, an IDLE request is fed back through this observer after 500 ms
                        // on the main thread, which resets the UI state.
                        observeOnLoading(Request(RequestState.IDLE))
                    }
        }, gracefulDoneMessage = message)
    }

    /**
     * This is the action run by registerFastClick once the tap threshold is passed.
     */
    private var fastClicksEvent: () -> Unit = {
        DataRepository.turnProductionLoggingOn()
    }

    private val fastClickingMap = HashMap<Int, Int>()
    private var fastLastIdx = -1

    // More than 20 taps within the same 5-second slot fire fastClicksEvent
    private fun registerFastClick() {
        // Works out the slot index. For example, 12,345,678 ms becomes 12345 s, which gives slot
        // 2469.
        val idx = (System.currentTimeMillis() / 1000 / 5).toInt()
        var counter = fastClickingMap[idx] ?: 0
        // A tap in a slot other than the previous tap's starts from zero, even if the map already
        // holds a count for that slot.
        if(idx!=fastLastIdx){
            counter = 0
        }
        counter += 1
        fastClickingMap[idx] = counter
        // The event fires on the 21st tap and again on each later tap in the same slot.
        if (counter > 20) {
            Timber.d("Fast clicker!")
            Toast.makeText(App.context, "Fast clicker!", Toast.LENGTH_SHORT).show()
            fastClicksEvent.invoke()
        }
        fastLastIdx = idx
    }

}
