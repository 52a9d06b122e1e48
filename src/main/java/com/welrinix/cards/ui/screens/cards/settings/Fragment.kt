/*
 * Shows the settings screen and connects its controls to the view model and to shared repository
 * state. The action bar's right-hand text option swaps between log in and log out as the view
 * model's loggedIn value changes. The contact-sync switch takes its first state from
 * DataRepository and then follows syncContactSwitchSubject. User changes go to Sync. Logging out
 * needs a confirm dialog and ends on the onboarding screen. The language dialog edits a local copy
 * of the checks and only writes them back on OK.
 */
package com.welrinix.cards.ui.screens.cards.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.welrinix.base.BaseFragment
import com.welrinix.base.observe
import com.welrinix.base.network.Request
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.AppBarTextOption
import com.welrinix.cards.ui.views.MyActionBar
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import io.reactivex.rxkotlin.plusAssign

import org.jetbrains.anko.alert

import timber.log.Timber

class Fragment : BaseFragment<ViewModel>(R.layout.fragment_settings, viewModelClass = ViewModel::class.java, separateViewModelsFromActivity = true, screenName = Analytics.Screen.Settings) {

    /**
     * Both options are built in initViews; onLoggedInChanged shows nothing while they are still
     * null.
     */
    private var optionLogIn: AppBarTextOption? = null
    private var optionLogOut: AppBarTextOption? = null

    override fun initViews() {
        optionLogIn = AppBarTextOption(text = getString(R.string.auto_loginAction), onClick = ::actionLogIn)
        optionLogOut = AppBarTextOption(text = getString(R.string.auto_logoutAction), onClick = ::actionLogOut)

        // The close icon is the only left-side action; the right-side slot is filled later by
        // onLoggedInChanged.
        view!!.findViewById<MyActionBar>(R.id.actionBar).setup(
            titleText = getString(R.string.auto_settingsTitle),
            leftIconOption = AppBarIconOption.CROSS_CLOSE {
                close()
            }
        )

        view!!.findViewById<Switch>(R.id.sync_switch).isChecked = DataRepository.isSyncContactsEnabled
    }

    override fun initObservers() {
        viewModel.logoutProcess.observe(this, ::observeOnLogoutProcess)

        viewModel.loggedIn.observe(this, ::onLoggedInChanged)
    }

    private fun actionLogIn() {
        nav.navigate(R.id.action_settings_to_login)
    }

    private fun actionLogOut() {
        // Yes starts the logout request, whose progress comes back through observeOnLogoutProcess;
        // No only calls cancelLogOut.
        requireActivity().alert {
            titleResource = R.string.auto_logoutAction
            positiveButton(R.string.deprecated_yes) {
                viewModel.logout()
            }
            negativeButton(R.string.deprecated_no) {
                viewModel.cancelLogOut()
            }
        }.show()
    }

    override fun initActions() {
        // Every change of checked state reaches Sync, whether it comes from a tap, from the card
        // click below or from the subject update further down.
        view!!.findViewById<Switch>(R.id.sync_switch).setOnCheckedChangeListener { _, isChecked ->
            Sync.syncSettingChanged(activity, this, isChecked)
        }
        view!!.findViewById<CardView>(R.id.card_sync).setOnClickListenerWithLogging {
            // Tapping anywhere on the card flips the switch, and that flip fires the listener
            // above.
            view!!.findViewById<Switch>(R.id.sync_switch).isChecked =
                !view!!.findViewById<Switch>(R.id.sync_switch).isChecked
        }
        view!!.findViewById<CardView>(R.id.card_recognition_language).setOnClickListenerWithLogging {
            selectLanguages()
        }
        view!!.findViewById<CardView>(R.id.card_rate).setOnClickListenerWithLogging {
            goToRate()
        }
        view!!.findViewById<TextView>(R.id.link_privacy_policy).setOnClickListenerWithLogging {
            App.openPrivacyPolicy()
        }

        // Setting isChecked here fires the change listener only when the value actually differs,
        // so an update that matches the current state does not call Sync again.
        obs += DataRepository.syncContactSwitchSubject.subscribe {
            view!!.findViewById<Switch>(R.id.sync_switch).isChecked = it
        }
    }

    private fun goToRate() {
        // The market scheme opens the store app directly; if no app handles it, startActivity
        // throws ActivityNotFoundException and the web store URL is opened instead.
        val uri: Uri = Uri.parse("market://details?id=" + "com.welrinix.cards")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
                    or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "com.welrinix.cards")
                )
            )
        }
    }

    private fun selectLanguages() {
        lateinit var languagePairs: List<Pair<String, Boolean>>

        languagePairs = viewModel.getRecognitionLanguagesAsPairs()

        val builder = AlertDialog.Builder(context)

        // Both arrays share the same index order, so index i of arrayChecks always belongs to
        // codeList[i].
        val codeList = languagePairs.map { it.first }.toTypedArray()
        val arrayChecks = languagePairs.map { it.second }.toBooleanArray()

        builder.setTitle(R.string.auto_settingsCardRecognitionLanguageSubtitle)
        // The dialog writes each toggle into arrayChecks, so the view model is not touched until
        // OK is pressed.
        builder.setMultiChoiceItems(codeList, arrayChecks) { _, which, isChecked ->
            arrayChecks[which] = isChecked
        }
        // For example, pairs [("en", true), ("de", false)] with "de" ticked give arrayChecks
        // [true, true], and OK sends [("en", true), ("de", true)].
        builder.setPositiveButton(R.string.auto_ok) { dialog, which ->
            viewModel.setRecognitionLanguages(codeList.zip(arrayChecks.toTypedArray()))
        }
        builder.setNegativeButton(R.string.auto_cancel) { dialog, which ->
            // Nothing to do, just cancel
        }
        // Back or an outside tap cannot close the dialog, so it ends only through OK or Cancel.
        builder.setCancelable(false)
        builder.show()
    }

    private fun onLoggedInChanged(isLoggedIn: Boolean) {
        (if (isLoggedIn) optionLogOut else optionLogIn)?.let {
            view!!.findViewById<MyActionBar>(R.id.actionBar).setRightTextOption(it)
        }
    }

    private fun observeOnLogoutProcess(request: Request<Unit>) {
        // The done action runs when the logout request finishes and moves to onboarding.
        observeOnUiState(request,
            doneAction = {
                Timber.w("RRR: nav to onboarding")
                nav.navigate(R.id.onboarding)
            },
            gracefulDoneMessage = R.string.auto_doneAction
        )
    }
}
