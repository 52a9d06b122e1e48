package com.welrinix.cards.ui.screens.cards.main

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_2
import com.welrinix.base.ARG_PAGER_POSITION
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.base.showAnimated
import com.welrinix.base.hideAnimated
import com.welrinix.base.showAnimatedWithZoom
import com.welrinix.base.hideAnimatedWithZoom
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.main.card.CardFragment
import com.welrinix.cards.ui.screens.cards.main.nocards.NoCardsFragment
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.MyBottomSheet
import com.welrinix.cards.ui.views.snackbar.MySnackbar
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.pageradapterfix.MovableFragmentStatePagerAdapter
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.tbruyelle.rxpermissions2.RxPermissions
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_main.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.okButton
import org.jetbrains.anko.support.v4.onPageChangeListener
import org.jetbrains.anko.telephonyManager
import timber.log.Timber

@SuppressLint("ClickableViewAccessibility")
class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_main,
    titleId = R.string.auto_myCardsTitle,
    menuId = R.menu.menu_main,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.Cards
) {
    /****************************************************************************************************
     *  VARIABLES
     ****************************************************************************************************/

    private var isEditVisible = false
    private lateinit var noCardsFragment: androidx.fragment.app.Fragment

    companion object {
        var isLoginDialogShown = false
    }

    /****************************************************************************************************
     *  BASE
     ****************************************************************************************************/

    private fun testLocale() {
        val locale = Locale.getDefault().toLanguageTag().toLowerCase()
        Timber.d("LOCALE l1: $locale")
        Timber.d("LOCALE l2: ${Locale.getDefault().isO3Country}")
        Timber.d("LOCALE l3: ${context?.telephonyManager?.networkCountryIso}")
    }

    override fun initViews() {
        setAppbarClear()
        indicator.visible(true)

        pager.clipToPadding = false
        pager.setPadding(requireActivity().dip(12), 0, requireActivity().dip(12), 0)

        noCardsFragment = NoCardsFragment(true)
        Analytics.startTimingFirebase(Analytics.FirebaseEventName.before_first_card)

        activity.setOnEnterAnimationComplete {
            restorePositionFromFullscreen()
        }
    }

    private fun setAppbarMyVirtualCards() {
        lets_start_subtitle.visible(false)
        actionBar.setup(
            titleText = getString(R.string.auto_cardListTitle),
            leftIconOption = AppBarIconOption(R.drawable.ic_appbar_option_exchange) { clickExchange() },
            rightIconOption1 = AppBarIconOption(R.drawable.ic_nav_settings_selected, 10) { clickSettings() }
        )
    }

    private fun setAppbarLetsStart() {
        lets_start_subtitle.visible(true)
        actionBar.setup(
            titleText = getString(R.string.auto_emptyCardListTitle),
            rightIconOption1 = AppBarIconOption(R.drawable.ic_nav_settings_selected, 10) { clickSettings() }
        )
    }

    private fun setAppbarClear() {
        lets_start_subtitle.visible(false)
        actionBar.setup(titleText = "")
    }

    private fun clickSettings() {
        nav.navigate(R.id.action_navigation_to_settings)
    }

    private fun animateCardCreatedIfNeeded() {
        if (DataRepository.animateNextCardCreatedWithScroll) {
            pager.setCurrentItem(1)

            pager.setScrollerSpeed(750)
            obsTimer += Observable
                    .timer(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        pager.setCurrentItem(0, true)
                    }
            obsTimer += Observable
                    .timer(2500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        pager.resetScrollerSpeed()
                    }
            DataRepository.animateNextCardCreatedWithScroll = false

        } else if (DataRepository.justSavedCardId != null) {

            val adapter = pager.adapter as Adapter

            val pos = adapter.data.indexOfFirst { it.id == DataRepository.justSavedCardId }

            if (pos >= 0) {
                pager.setCurrentItem(pos, true)
            }
            DataRepository.justSavedCardId = null

        }
    }

    private fun clickExchange() {
        if (exchange_menu.isShown) hideExchangeMenu() else showExchangeMenu()

        DataRepository.hideContextMenus.onNext(true)
    }

    private fun showExchangeMenu() {
        exchange_menu.showAnimatedWithZoom()
        actionBar.setLeftIconOption(AppBarIconOption(R.drawable.ic_appbar_option_exchange_opened) { clickExchange() })
    }

    private fun hideExchangeMenu() {
        exchange_menu.hideAnimatedWithZoom()
        actionBar.setLeftIconOption(AppBarIconOption(R.drawable.ic_appbar_option_exchange) { clickExchange() })
    }

    private fun clickRapid() {
        hideExchangeMenu()
        showShareEnterModal()

        DataRepository.hideContextMenus.onNext(true)
    }

    override fun closeAsNavigateUp() {
        if (DataRepository.isEventsMode) {
            nav.navigate(R.id.action_main_to_events)
        } else {
            nav.navigate(R.id.action_main_to_settings)        }
    }

    private var badge: TextView? = null

    private fun setupBadge(count: Int) {

        badge?.let {
            if (count == 0) {
                it.visible(false)
            } else {
                it.text = "${Math.min(count, 99)}"
                it.visible(true)
            }

        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)

        val menuItem = menu.findItem(R.id.action_contacts)

        val v = menuItem?.actionView
        badge = v?.findViewById<TextView>(R.id.contacts_badge) as TextView

        setupBadge(DataRepository.contactsBadgeCount)

        v?.setOnClickListenerWithLogging {
            onOptionsItemSelected(menuItem)
        }

        setOptionsVisible(isEditVisible)
    }

    private val optionContacts get() = menu?.findItem(R.id.action_contacts)

    private fun _testXML() {

        val xml = """<?xml version="1.0" encoding="utf-8" standalone="yes"?>
    <document xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd" xmlns="http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd">
      <businessCard imageRotation="noRotation">
        <field type="Phone">
          <value>+7(000)5550100</value>
        </field>
        <field type="Phone">
          <value>+44 (0) 000 55501 00</value>
        </field>
        <field type="Email">
          <value>o@company.example</value>
        </field>
        <field type="Web">
          <value>www.company.example</value>
        </field>
        <field type="Name">
          <value>Human Resources (Hr</value>
        </field>
        <field type="Company">
          <value>examplecorp</value>
        </field>
        <field type="Company">
          <value>acme</value>
        </field>
        <field type="Text">
          <value>acme
    SYSTEMS
    Human Resources (HR)
    o@company.example
    www.company.example
    RU +7(000)5550100
    UK +44 (0) 000 55501 00</value>
        </field>
      </businessCard>
    </document>
        """.trimIndent()

        val xml2 = """
<?xml version="1.0" encoding="utf-8" standalone="yes"?>
<document xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd" xmlns="http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd">
  <businessCard imageRotation="noRotation">
    <field type="Phone">
      <value>(555) 010-1000</value>
    </field>
    <field type="Phone">
      <value>(555) 010-1001</value>
    </field>
    <field type="Fax">
      <value>(555) 010-2145</value>
    </field>
    <field type="Email">
      <value>alex.sample@dealer.example</value>
    </field>
    <field type="Web">
      <value>www.dealer.example</value>
    </field>
    <field type="Address">
      <value>100 Example Road Springfield, ST 00000</value>
    </field>
    <field type="Name">
      <value>Alex Sample</value>
    </field>
    <field type="Company">
      <value>dealerco</value>
    </field>
    <field type="Company">
      <value>Sample Motors</value>
    </field>
    <field type="Company">
      <value>Motors</value>
    </field>
    <field type="Company">
      <value>Sample</value>
    </field>
    <field type="Job">
      <value>Service Director W</value>
    </field>
    <field type="Text">
      <value>Alex Sample
1
Service Director W
Sample Motors
100 Example Road
Springfield, ST 00000
www.dealer.example
Main (555) 010-1000
Direct (555) 010-1001
Fax (555) 010-2145
1
alex.sample@dealer.example</value>
    </field>
  </businessCard>
</document>
        """.trimIndent()


        try {
            val converter = XmlToJson.Builder(xml2).build()
            val json = converter.toJson()
            Timber.e("json:")
            Timber.e(json.toString())

            var phones = mutableListOf<String>()
            var emails = mutableListOf<String>()
            var name = ""

            val businessCard = json
                    ?.getJSONObject("document")
                    ?.getJSONObject("businessCard")

            val imageRotation = businessCard?.getString("imageRotation")

            val fields = businessCard?.getJSONArray("field")

            fields?.let { jsonArray ->
                for (i in 0 until jsonArray.length()) {
                    val j = jsonArray.getJSONObject(i)

                    val value = j?.getString("value")

                    value?.let {
                        val type = j.getString("type")

                        when (type) {

                            "Name" -> {
                                name = value
                            }

                            "Phone", "Mobile", "Fax" -> {
                                phones.add(value)
                            }

                            "Email" -> {
                                emails.add(value)
                            }
                            else -> {}

                        }
                    }
                }
            }

            Timber.w("rotation: $imageRotation")
            Timber.w("phones: $phones")
            Timber.w("emails: $emails")
            Timber.w("name: $name")

        } catch (ex: Exception) {
            Timber.e(ex)
        }

    }

    override fun initActions() {

        val scanAction = {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.cards_scan_card_action)
            checkScanPermissions()
        }

        pager
                .onPageChangeListener {
                    onPageSelected { position ->
                        viewModel.pageSelected(position)
                    }
                }


        gesture_interceptor.setOnTouchListener { _, event ->
            pagerTouch(event, "gesture_interceptor")
            false
        }

        exchange_menu.findViewById<LinearLayout>(R.id.option_email).setOnClickListenerWithLogging {
            hideExchangeMenu()
            showExchangeByEmailModal()
        }

        exchange_menu.findViewById<LinearLayout>(R.id.option_phone).setOnClickListenerWithLogging {
            hideExchangeMenu()
            showExchangeByPhoneModal()
        }

        exchange_menu.findViewById<LinearLayout>(R.id.option_scan).setOnClickListenerWithLogging {
            hideExchangeMenu()
            scanAction.invoke()
        }

        pager.setOnTouchListener { v, event ->

            pagerTouch(event, "pager")

            v.onTouchEvent(event)
            true

        }



    }

    private fun pagerTouch(event: MotionEvent?, suffix: String) {
        Timber.w("MotionEvent action == ${event?.action} [$suffix]")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                indicator?.showAnimated({
                    hideIndicatorAfterNSeconds(2)
                })
            }
            MotionEvent.ACTION_MOVE -> {
                indicator?.showAnimated()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                hideIndicatorAfterNSeconds(1)
            }
        }
    }

    private fun hideIndicatorAfterNSeconds(n: Long) {
        obsTimer += Observable
                .timer(n, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    indicator?.hideAnimated()
                }
    }

    private fun showExchangeByEmailModal() {
        val f = com.welrinix.cards.ui.screens.cards.main.exchange_email.Fragment.newInstance()
        MyBottomSheet(this, contentFragment = f).show()
    }

    private fun showExchangeByPhoneModal() {
        val f = com.welrinix.cards.ui.screens.cards.main.exchange_phone.Fragment.newInstance()
        MyBottomSheet(this, contentFragment = f).show()
    }

    private fun showShareEnterModal() {
        val f = com.welrinix.cards.ui.screens.cards.main.share_enter.Fragment.newInstance()
        MyBottomSheet(this, contentFragment = f).apply {
            setOnDismissCallback {
                DataRepository.justConnected?.let { connection ->
                    showConnected(connection)
                    DataRepository.justConnected = null
                }
            }
        }.show()
    }

    private fun showConnected(connection: API_Connection) {
        val f = com.welrinix.cards.ui.screens.cards.connected.possible.Fragment.newInstance(connection)
        MyBottomSheet(this, contentFragment = f).show()
    }

    private fun checkScanPermissions() {
        val rxPermissions = RxPermissions(this)
        obs += rxPermissions
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {

                    nav.navigate(R.id.action_navigation_to_scan,
                            bundleOf(
                                    ARG_PAGER_POSITION to pager.currentItem
                            )
                    )

                } else {
                    requireActivity().alert {
                        messageResource = R.string.auto_cameraPermissionRequiredAppError
                        okButton { }
                    }.show()
                }
            }
    }

    override fun initObservers() {
        viewModel.cardsFromDB.observe(this, ::observeOnCardsFromDB)
        viewModel.cardsFromServer.observe(this, ::observeOnCardsFromServer)
        viewModel.hideBottomButtonsAction.observe(this, ::observeOnHideBottomButtons)
        viewModel.loading.observe(this, ::observeOnLoading)
        viewModel.initialRequestError.observe(this, ::observeOnInitialRequestError)
        viewModel.badgeCount.observe(this, ::observeOnBadgeCount)
        viewModel.connectionExchange.observe(this, ::observeOnConnectionExchange)
        obs += DataRepository
            .refreshCardsFromDB
            .subscribe {
                viewModel.refreshCards(it)
            }
    }

    private fun observeOnInitialRequestError(error: Boolean) {
        var message = R.string.auto_serviceUnavailableAppError
        if (!DataRepository.isConnected()) {
            message = R.string.auto_connectionFailedAppError
        }
        if (error) {
            requireActivity().alert(InitialRequestErrorDialog(this, message)).show()
        }
    }

    private fun observeOnBadgeCount(count: Int) {
        setupBadge(count)
    }

    private fun observeOnLoading(loading: Boolean) {
        loading_card_placeholder.visible(loading)
        if (loading) {
            activity.setLoadingState(R.string.deprecated_connecting)
        } else {
            activity.releaseLoadingState()
            Timber.d("Loading - done.")
            showLoginDialogIfNeeded()
        }
    }

    private fun observeOnHideBottomButtons(hide: Boolean) {
        setOptionsVisible(!hide)
    }

    private fun noCards(noCards: Boolean) {
        if (noCards) {
            no_cards_hover.visible(true)
            pager.visible(false)
            childFragmentManager.beginTransaction()
                    .apply {
                        replace(R.id.no_cards_hover, noCardsFragment) // NO card placeholder
                        commit()
                    }
        } else {
            childFragmentManager.beginTransaction()
                    .apply {
                        remove(noCardsFragment)
                        commit()
                    }
            no_cards_hover.visible(false)
            pager.visible(true)
        }
    }

    private fun checkConnectBackReferrer(cardsCount: Int) {

        if (DataRepository.persistentReferrerUrl != null &&
                cardsCount == 1 &&
                !DataRepository.askedToConnectBackReferrer &&
                DataRepository.persistentReferrerId >= 0
        ) {
            DataRepository.askedToConnectBackReferrer = true
            nav.navigate(R.id.action_main_to_connect_referrer)
        }

    }

    private fun updateWithCards(cards: Array<API_Card>, invalidate: Boolean = false) {
        (activity as? Activity)?.enableContacts(cards.isNotEmpty())
        checkConnectBackReferrer(cards.size)
        if (invalidate) {
            pager.adapter = null
        }
        if (cards.isEmpty()) {
            noCards(true)
        } else {
            noCards(false)
            if (pager.adapter == null) {
                pager.adapter = Adapter(cards)
            } else {
                (pager.adapter as Adapter).setCards(cards)
            }
        }

        if (DataRepository.lastUserCardPositionInPager < cards.size) {
            pager.setCurrentItem(DataRepository.lastUserCardPositionInPager)
        }

        indicator?.setViewPager(pager)

        animateCardCreatedIfNeeded()
        if (cards.isNotEmpty()) {
            setAppbarMyVirtualCards()
        } else {
            setAppbarLetsStart()
        }
    }

    private fun observeOnCardsFromServer(request: Request<Array<API_Card>>) {
        when (request.state) {
            RequestState.DONE -> {
                (activity as? Activity)?.checkReferrerUrl()
            }
            else -> {}
        }
        Timber.w("observeOnCardsFromServer: state == ${request.state}")
        observeOnUiState(request, doneAction = { updateWithCards(request.data!!, invalidate = true) },
                errorAction = { Timber.w("observeOnCardsFromServer: error") },
                customLoadingTitle = R.string.deprecated_connecting,
                showErrorDialog = false)
    }


    private fun observeOnCardsFromDB(request: Request<Array<API_Card>>) {
        Timber.w("observeOnCardsFromDB: state == ${request.state}")
        when (request.state) {
            RequestState.DONE -> {
                updateWithCards(request.data!!)
            }
            else -> {}
        }
    }



    private fun observeOnConnectionExchange(request: Request<API_Connection>) {

        when (request.state) {
            RequestState.DONE -> {
                Timber.d("observeOnConnectionExchange - DONE!")

                currentDialog?.dismiss()

                // SHOW SNACKBAR!
                val activityRootView = activity.findViewById<FrameLayout>(R.id.activity_root)

                MySnackbar.make(activityRootView, R.string.auto_youReceivedACardNotification).show()
            }
            else -> {}
        }

    }

    private var currentDialog: MyBottomSheet? = null

    private fun setOptionsVisible(set: Boolean) {

        isEditVisible = true

        optionContacts?.let {
            it.isVisible = true
        }


        activity.setLeftAppBarIcon(if (DataRepository.isEventsMode) R.drawable.rd_ic_menu_events else R.drawable.rd_ic_menu_settings)
        activity.setTitleString(getString(R.string.auto_myCardsTitle))

    }

    private fun restorePositionFromFullscreen(animated: Boolean = false) {
        if (DataRepository.fullScreenPagerPosition >= 0) {
            if (pager == null) {
                Timber.e("STRANGE: pager == null")
            } else {
                if (pager.adapter != null) {
                    val position = DataRepository.fullScreenPagerPosition
                    if (position < pager.adapter!!.count) {
                        pager.setCurrentItem(position, animated)
                    }
                    DataRepository.fullScreenPagerPosition = -1
                }
            }
        }
    }

    private fun showSystemUI() {
        activity.window.decorView.visibility = View.VISIBLE
    }

    override fun onResume() {
        showSystemUI()
        viewModel.onResume()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /****************************************************************************************************
     *  INNER
     ****************************************************************************************************/

    inner class Adapter(
            var data: Array<API_Card> = emptyArray()
    ) : MovableFragmentStatePagerAdapter(childFragmentManager) {

        private var updateCounter = 0

        fun forceInvalidate() {
            updateCounter ++
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): String {
            if (position == count - 1) {
                return "last_$updateCounter"
            } else {
                val card = data.getOrNull(position)
                return if (card != null)
                    App.gson.toJson(card)
                else
                    "null_$updateCounter"
            }
        }

        fun setCards(data: Array<API_Card>) {
            updateCounter ++
            this.data = data
            notifyDataSetChanged()
        }

        override fun getItem(pos: Int): androidx.fragment.app.Fragment =
                when (pos) {
                    // LAST PAGE
                    (count - 1) -> NoCardsFragment()

                    else -> CardFragment().apply {
                        val card = data[pos]

                        val json = App.gson.toJson(card)

                        arguments = bundleOf(
                                ARG_1 to json,
                                ARG_2 to pos
                        )

                    }
                }

        override fun getCount(): Int =
            data.size + 1 // data.size  + 1 EXTRA SCREEN "NO CARDS"

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_contacts) {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.cards_contacts_action)
            nav.navigate(R.id.action_main_to_contacts)
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showLoginDialogIfNeeded() {

        val showDialog = {
            isLoginDialogShown = true
            nav.navigate(R.id.action_main_to_login)
        }
        val loginDialog = object {
            fun checkConditionsAndShow() {
                if (!isLoginDialogShown) {
                    showDialog()
                }
            }
        }

        obsTimer += Observable
                .timer(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CheckConditionsConsumer(CheckConditionsAndShow(ShowLoginDialog(this))))

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


    }
}
