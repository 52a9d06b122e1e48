/*
 * Onboarding screen that shows either a generic welcome image or the card of the contact who
 * referred the user, and starts login flows. initViews picks the path from DataRepository's
 * referrer state. The referrer path polls the local connections table every 2 seconds and either
 * inserts that contact's large card or falls back to the welcome image after about 10 seconds.
 * Login buttons pass a provider label to the view model. The view model answers through the
 * loading, privacy-policy and navigate streams observed in initObservers, and activity results are
 * forwarded back to it.
 */
package com.welrinix.cards.ui.screens.cards.onboarding

import android.content.Intent
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import androidx.core.os.bundleOf
import com.welrinix.base.ARG_LOGIN_VIA_EMAIL
import com.welrinix.base.ARG_LOGIN_VIA_SMS
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.screens.cards.login.ViewModel
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.ui.views.dialogs.PrivacyPolicyDialogFragment
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.android.synthetic.main.fragment_onboarding_new.*
import timber.log.Timber
import java.util.HashMap
import java.util.concurrent.TimeUnit

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_onboarding_new,
    titleId = R.string.deprecated_title_empty,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.Welcome
) {

    /**
     * When true, initViews always takes the referrer path, each poll appends a sample connection,
     * and showContact reads the card embedded in the connection instead of looking it up by
     * contact_id.
     */
    private var _DEBUG_SHOW_REFERRER = false

    override fun initObservers() {
        viewModel.loading.observe(this, ::observeOnLoading)
        viewModel.askedForPrivacyPolicyAction.observe(this, ::onAskedForPrivacyPolicy)
        viewModel.navigateAction.observe(this, ::onNavigate)
    }

    override fun initViews() {
        Timber.w("RRR: onboarding init ${this.hashCode()}")
        onboarding_image.visible(false)
        onboarding_progress.visible(true)
        Timber.e("RRR: WAS_REFERRER_ONBOARDING: ${DataRepository.wasReferrerUrl}")

        // decide whether to show the inviting contact or not
        val generic = DataRepository.persistentReferrerUrl?.contains("invite.example") ?: false
        if (!_DEBUG_SHOW_REFERRER && (DataRepository.wasReferrerUrl.not() || generic)) {
            showNoReferrer()
        } else {
            waitUntilContactsReadyOrTimer()
        }

        initWelcomeLabels()
    }

    private fun initWelcomeLabels() {
        val whiteTextPrefix = getString(R.string.auto_welcomeToAppPrefix) + " "
        welcome_line1.text = highlightFirst(whiteTextPrefix + welcome_line1.text)
        welcome_line2.text = highlightFirst(whiteTextPrefix + welcome_line2.text)
        welcome_line3.text = highlightFirst(whiteTextPrefix + welcome_line3.text)
    }

    /**
     * Colors only the first character, range 0 to 1. Callers always pass a string of at least one
     * character because they append a space to the prefix.
     */
    private fun highlightFirst(s: String): SpannableString {

        val spannable = SpannableString(s)
        spannable.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.RD_accent)),
            0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return spannable
    }

    private fun showContact(c: API_Connection) {

        val contact = if (_DEBUG_SHOW_REFERRER) {
            c.contact!!
        } else {
            // Blocking lookup of the card by the connection's contact_id on the main thread, since
            // the poll callback is observed there.
            DB_MainThread.cardsDAO().get(c.contact_id).blockingGet()
        }

        val fragment = MyCardsPager.LargeCardFragment.newInstance(contact)
        Timber.e("RRR: contact json: ${App.gson.toJson(contact)}")
        // Adds the card fragment into the invitation frame. The poll disposes itself right after
        // this call, so only one card is added.
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.add(R.id.onboarding_frame_card, fragment)
        transaction.commit()

        // hide "Welcome" image and show your card
        onboarding_image.visible(false)
        lay_invitation_card.visible(true)

        // change the text at the top
        welcome_line1.text = getString(R.string.auto_welcomeInviteText).replace("{name}", contact.name())
        welcome_line2.visible(false)
        welcome_line3.visible(false)

    }

    private fun waitUntilContactsReadyOrTimer() {

        // Budget in seconds, reduced by 2 on each empty tick. Empty ticks at 2, 4, 6, 8 and 10
        // seconds leave 8, 6, 4, 2 and 0, so the fifth one falls back to the welcome image.
        var maxSeconds = 10
        var subscription: Disposable? = null

        // The lambdas read subscription, which is already assigned because the first tick arrives
        // only after 2 seconds.
        subscription = Observable
            .interval(2, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                val contacts = DB_MainThread.connectionsDAO().getAll().blockingGet()
                val list = contacts.toMutableList()

                if (_DEBUG_SHOW_REFERRER) {
                    _debugAddContact(list)
                }

                if (list.size > 0) {

                    Timber.e("RRR: contacts are ready, can show")
                    // Only the first connection in the table is shown, even when several exist.
                    showContact(list.first())
                    subscription?.dispose()

                } else {

                    maxSeconds -= 2
                    Timber.e("RRR: $maxSeconds SECONDS REST")

                    if (maxSeconds <= 0) {
                        Timber.e("RRR: time gone, stop timer, show Robin:)")
                        showNoReferrer()
                        subscription?.dispose()
                    }

                }

            },
                { e ->
                    Timber.e(e)
                    subscription?.dispose()
                })

        // Registers the poll with the fragment's obs container alongside the self-dispose calls.
        obs += subscription
    }

    /**
     * The sample connection carries its card in contact and sets no contact_id, which is why
     * showContact reads c.contact in this mode.
     */
    private fun _debugAddContact(contacts: MutableList<API_Connection>) {

        val conn = API_Connection()

        val card = API_Card()
        card.firstName = "Alex"
        card.lastName = "Sample"
        card.companyName = "Example Co"
        card.title = "Assistant CEO"

        conn.contact = card

        contacts.add(conn)
    }

    /**
     * Called from initViews and when the poll runs out of time. It shows the welcome image and
     * title and hides the invitation card.
     */
    fun showNoReferrer() {
        onboarding_image.visible(true)
        header_text.text = getString(R.string.auto_welcomeToAppTitle)
        lay_invitation_card.visible(false)
    }

    override fun initActions() {

        // Each button sends a label to the view model. onNavigate reacts only to "Skip", "Email"
        // and "Phone", so the other labels lead to no navigation from there.
        button_skip.setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Skip")
        }

        // secret mode on fast clicks on this view
        fastclicks.setOnClickListenerWithLogging { registerFastClick() }

        login_facebook.setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Facebook")
        }
        login_google.setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Google")
        }
        login_linkedin.setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "LinkedIn")
        }
        login_email.setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Email")
        }
        login_sms.setOnClickListenerWithLogging {
            viewModel.tryLoggingIn(this, "Phone")
        }
        link_privacy_policy.setOnClickListenerWithLogging {
            App.openPrivacyPolicy()
        }
    }

    private fun registerFastClick() {
        // Integer division groups clicks into fixed 5-second buckets. For example, 1,000,012,345
        // ms becomes 1,000,012 s and then bucket 200,002. The count carries on only while the
        // bucket matches the previous click's bucket; otherwise it restarts at 1.
        val time = ((System.currentTimeMillis() / 1000) / 5).toInt() // 5 seconds
        var value = when (time) {
            fastLastIdx -> fastClickingMap.get(time) ?: 0
            else -> 0
        }
        value++
        fastClickingMap[time] = value
        // The 21st click within one bucket fires the event, and every further click in that bucket
        // fires it again.
        if (value > 20) {
            Timber.d("Fast clicker!")
            Toast.makeText(App.context, "Fast clicker!", Toast.LENGTH_SHORT).show()
            fastClicksEvent.invoke()
        }
        fastLastIdx = time
    }

    /**
     * Claims the action bar and clears the activity's loading state before the base class resumes.
     */
    override fun onResume() {
        activity.occupyActionBar(true)
        activity.releaseLoadingState()
        super.onResume()
    }

    fun observeOnLoading(
        loading: Request<Boolean>
    ) {
        // The first callback releases the action bar and leaves onboarding for the main
        // navigation. The second schedules a re-entry with an IDLE request after 500 ms on the
        // main thread, held in obsTimer.
        observeOnUiState(loading, {
            activity.occupyActionBar(false)
            activity.releaseActionBar()
            nav.navigate(R.id.action_onboarding_to_navigation)
        }, {
            obsTimer += Observable
                .timer(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    observeOnLoading(Request(RequestState.IDLE))
                }
        }, R.string.auto_doneAction)
    }

    /**
     * The stream can deliver false, which is ignored. Only true opens the dialog.
     */
    private fun onAskedForPrivacyPolicy(actuallyCalled: Boolean) {
        if (!actuallyCalled) return
        val ft = parentFragmentManager.beginTransaction()
        PrivacyPolicyDialogFragment().apply {
            // Setting this fragment as target with PrivacyPolicyDialogFragment.REQUEST lets the
            // dialog's result reach onActivityResult, which forwards it to the view model.
            setTargetFragment(
                this@Fragment, PrivacyPolicyDialogFragment.REQUEST
            )
        }.show(ft, "privacy_policy")
    }

    /**
     * A null label or any other string does nothing.
     */
    private fun onNavigate(where: String?) {
        when (where) {
            "Skip" -> nav.navigate(R.id.action_onboarding_to_navigation)
            "Email" -> nav.navigate(
                R.id.action_onboarding_to_login_enter_value,
                bundleOf(ARG_LOGIN_VIA_EMAIL to true)
            )
            "Phone" -> nav.navigate(
                R.id.action_onboarding_to_login_enter_value,
                bundleOf(ARG_LOGIN_VIA_SMS to true)
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view model receives the result before the base class handles it.
        viewModel.onActivityResult(activity, this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs on each qualifying fast click, not just once, so turnProductionLoggingOn may be called
     * repeatedly.
     */
    private val fastClicksEvent: () -> Unit = {
        DataRepository.turnProductionLoggingOn()
    }

    /**
     * Counts keyed by 5-second bucket. Entries from older buckets are never removed.
     */
    private val fastClickingMap = HashMap<Int, Int>()
    /**
     * -1 never equals a real bucket, so the first click always starts counting from 0.
     */
    private var fastLastIdx = -1

    private var wasReferrer = false

    private val timer = object : CountDownTimer(3000, 1000) {
        override fun onTick(p1: Long) {
            // do nothing
        }

        override fun onFinish() {
            Toast.makeText(requireActivity(), "Was referrer: $wasReferrer", Toast.LENGTH_SHORT).show()
        }
    }

}
