/*
 * Shows one card, read from the fragment arguments as JSON, and drives everything the user can do
 * with it. initViews fills the layout through the inner CardFieldsFiller, sizes the photo, builds
 * the more menu (edit, clone, delete) and starts the onboarding check; initActions wires the QR,
 * photo, share and more buttons; initObservers reacts to fullscreen and delete events from
 * CardViewModel. The filler's Glide callback stores the loaded photo in fullscreenImageCached,
 * which moveToFullscreenActivity later hands over through DataRepository together with the card.
 * Onboarding overlays appear after a 1.5 s timer and are re-evaluated whenever
 * DataRepository.onboardingCheckConditions emits.
 */
package com.welrinix.cards.ui.screens.cards.main.card

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.welrinix.base.ARG_1
import com.welrinix.base.ARG_2
import com.welrinix.base.ARG_ACTION_CLONE
import com.welrinix.base.ARG_ACTION_EDIT
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_PAGER_POSITION
import com.welrinix.base.ARG_WELLOCOME_CARD
import com.welrinix.base.BaseFragment
import com.welrinix.base.hideAnimated
import com.welrinix.base.observe
import com.welrinix.base.setOrHide
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.base.network.Request
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.API_SocialAccount
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.fullscreen.StartActivity
import com.welrinix.cards.ui.views.AppBarTextOption
import com.welrinix.cards.ui.views.MyActionBarMenu
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.encodeQR
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.dip
import org.jetbrains.anko.px2sp
import timber.log.Timber

class CardFragment :
    BaseFragment<CardViewModel>(R.layout.fragment_card, viewModelClass = CardViewModel::class.java, separateViewModelsFromActivity = false) {
    /**
     * The JSON in ARG_1 is parsed with App.gson on every access, so each use of card (for example
     * card.id in optionEdit, or the copies in the fullscreen methods) builds a fresh API_Card
     * object.
     */
    val card: API_Card
        get() {
            return App.gson.fromJson(arguments?.getString(ARG_1), API_Card::class.java)
        }

    /**
     * Falls back to 0 both when arguments are null and when ARG_2 is absent, because Bundle.getInt
     * returns 0 for a missing key.
     */
    private val pagerPosition: Int
        get() {
            return arguments?.getInt(ARG_2) ?: 0
        }

    /**
     * Only the presence of ARG_WELLOCOME_CARD matters; its stored value is never read.
     */
    private val isWelcome: Boolean
        get() {
            return arguments?.containsKey(ARG_WELLOCOME_CARD) ?: false
        }

    /**
     * Stays null until the filler's Glide target receives the photo. It is only passed on to
     * DataRepository when the fullscreen switch happens, so switching before the load finishes
     * hands over null.
     */
    var fullscreenImageCached: Drawable? = null
    private var testEvenOdd = 0

    /**
     * The onboarding check's subscriptions; each check replaces those of the one before.
     */
    private val onboardingObs = CompositeDisposable().also { obs += it }

    /**
     * Order matters here: the card is filled and the image resized before the menu and the
     * onboarding check are set up. All these steps read views through requireView, so this must
     * run after the fragment view exists.
     */
    override fun initViews() {
        val item_card = CardFieldsFiller(
            image = requireView().findViewById(R.id.image),
            name = requireView().findViewById(R.id.name),
            position_at_company = requireView().findViewById(R.id.position_at_company),
            qr_code = requireView().findViewById(R.id.qr_code_small),
            description = requireView().findViewById(R.id.description),
            email = requireView().findViewById(R.id.email),
            phones = requireView().findViewById(R.id.phones),
            socials = requireView().findViewById(R.id.socials),
            til_address = requireView().findViewById(R.id.til_address),
            address_field = requireView().findViewById(R.id.address_field),
            website = requireView().findViewById(R.id.website)
        )
        item_card.fill(card, requireContext())
        adjustImageHeight()

        val card_height = requireView().findViewById<CardView>(R.id.card_content_lay).measuredHeight
        Timber.w("card_content_lay height: ${card_height} / ${requireView().findViewById<CardView>(R.id.card_content_lay).height}")

        // Each menu entry is bound to a method reference of this fragment; only the delete entry
        // is given an explicit colour, RD_red.
        moreMenu.setup(
            requireView().findViewById<FrameLayout>(R.id.menu_frame_lay),
            listOf(
                AppBarTextOption(getString(R.string.auto_editAction), ::optionEdit, R.drawable.ic_card_more_option_edit),
                AppBarTextOption(getString(R.string.auto_cloneAction), ::optionClone, R.drawable.ic_card_more_option_clone),
                AppBarTextOption(getString(R.string.auto_delete), ::optionDelete, R.drawable.ic_card_more_option_delete, ContextCompat.getColor(App.context, R.color.RD_red))
            )
        )

        // The emitted value is ignored; any emission closes this card's more menu.
        obs += DataRepository.hideContextMenus
            .subscribe {
                moreMenu.hide()
            }

        // onboarding share button gets the bordered light background
        requireView().findViewById<View>(R.id.onboarding_button_share)?.findViewById<ImageView>(R.id.clicks)?.backgroundResource = R.drawable.rd_selector_button_light_colored_bordered_background

        showOnboardingIfNeeded()
    }

    /**
     * Every run first hides all three overlay layouts and replaces the onboarding subscriptions.
     * onboardingCheckConditions calls this method again, and clear() then disposes the
     * subscription that is currently delivering before fresh ones are added, so repeated checks
     * never stack subscriptions. clear() leaves the CompositeDisposable usable, unlike dispose().
     */
    private fun showOnboardingIfNeeded() {
        requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.visible(false)
        requireView().findViewById<LinearLayout>(R.id.lay_onboarding_wear_many_hats)?.visible(false)
        requireView().findViewById<LinearLayout>(R.id.lay_onboarding_share)?.visible(false)

        onboardingObs.clear()
        // This subscription only hides the overlay; it does not set any onboarding flag.
        onboardingObs += DataRepository.onboardingHideWearManyHats
            .subscribe {
                requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.hideAnimated()
            }

        onboardingObs += DataRepository.onboardingCheckConditions
            .subscribe {
                showOnboardingIfNeeded()
            }

        when {
            // show Wear Many Hats onboarding delayed
            !App.isOnboardingWearManyHatsShownOnce && DataRepository.getMyCardsCount() == 1 -> {
                // The timer is added to obsTimer rather than onboardingObs, so
                // onboardingObs.clear() on a later check does not cancel it.
                obsTimer += Observable.timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            App.isOnboardingWearManyHatsShownOnce = true
                            // An empty listener makes the overlay clickable, so it consumes taps
                            // instead of letting them reach the card underneath.
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.setOnClickListener { }
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.alpha = 0f
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.visible(true)
                            requireView().findViewById<LinearLayout>(R.id.lay_onboarding_wear_many_hats)?.visible(true)
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.showAnimated()
                        },
                        { }
                    )
            }

            // show Share onboarding delayed
            App.isOnboardingWearManyHatsShownOnce && !App.isOnboardingShareButtonShownOnce -> {
                obsTimer += Observable.timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.setOnClickListener { }
                            requireView().findViewById<View>(R.id.onboarding_button_share)?.findViewById<ImageView>(R.id.clicks)?.setOnClickListener {
                                App.isOnboardingShareButtonShownOnce = true
                                requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.hideAnimated()
                            }
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.alpha = 0f
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.visible(true)
                            requireView().findViewById<LinearLayout>(R.id.lay_onboarding_share)?.visible(true)
                            requireView().findViewById<FrameLayout>(R.id.lay_onboarding_messages)?.showAnimated()
                        },
                        { }
                    )
            }
        }
    }

    /**
     * Edit and clone open the same destination with the same card id; only the boolean flag key,
     * ARG_ACTION_EDIT or ARG_ACTION_CLONE, tells them apart.
     */
    private fun optionEdit() {
        nav.navigate(
            R.id.action_navigation_to_addedit, bundleOf(
                ARG_CARD_ID to card.id,
                ARG_ACTION_EDIT to true
            )
        )
    }

    private fun optionClone() {
        nav.navigate(
            R.id.action_navigation_to_addedit, bundleOf(
                ARG_CARD_ID to card.id,
                ARG_ACTION_CLONE to true
            )
        )
    }

    private val moreMenu = MyActionBarMenu(false)

    private fun optionDelete() {
        askDeleteCard()
    }

    /**
     * Deletion starts only from the positive button; the result arrives through cardDeletedAction,
     * which observeOnCardDeleted handles.
     */
    private fun askDeleteCard() {
        requireActivity().alert {
            messageResource = R.string.auto_deleteCardConfirmation
            positiveButton(R.string.auto_delete) { viewModel.deleteCard(card.id) }
            negativeButton(R.string.auto_cancel) {
            }
        }.show()
    }

    /**
     * The layout params object is changed in place and no relayout is requested, so the new height
     * applies at the next layout pass, for instance the first one after initViews.
     */
    private fun setImageHeight(h: Int) {
        val imgLayParams = requireView().findViewById<ImageView>(R.id.image).layoutParams
        imgLayParams.height = h
    }

    /**
     * Welcome cards take the content frame width minus 160 dp; for example a 1080 px frame at
     * density 3 gives 1080 - 480 = 600 px. When the frame size is unknown the fallback is 200 dp.
     * Otherwise the height is the smaller of the card width and the card height minus 182 dp; a
     * 900 x 1500 px card at density 3 gives min(900, 1500 - 546) = 900. A null cardSize yields 0,
     * so the layout's own height is left unchanged.
     */
    private fun adjustImageHeight() {
        if (isWelcome) {
            DataRepository.contentFrameSize?.let {
                setImageHeight(it.x - requireActivity().dip(160))
            } ?: setImageHeight(requireActivity().dip(200))
            // Shrinks the QR code to 75% of its layout size, truncating the result; a 210 px side
            // becomes 157 px.
            requireView().findViewById<ImageView>(R.id.qr_code_small).layoutParams.let { lp ->
                lp.width = (requireView().findViewById<ImageView>(R.id.qr_code_small).layoutParams.width * 0.75).toInt()
                lp.height = (requireView().findViewById<ImageView>(R.id.qr_code_small).layoutParams.height * 0.75).toInt()
            }
            // Welcome cards are display-only here, so share and more are hidden.
            requireView().findViewById<View>(R.id.button_share).visible(false)
            requireView().findViewById<CardView>(R.id.button_more).visible(false)
        } else {
            var maxImageSize = minOf(
                DataRepository.cardSize?.x ?: 0,
                (DataRepository.cardSize?.y ?: 0) - requireActivity().dip(182)
            )
            if (maxImageSize > 0) setImageHeight(maxImageSize)
        }
    }

    /**
     * Copies card.connectionUrl under the clip label "link" and confirms with a short toast.
     */
    private fun copyLink() {
        activity.clipboardManager.setPrimaryClip(
            ClipData.newPlainText("link", card.connectionUrl)
        )
        Toast.makeText(requireActivity(), R.string.auto_linkCopiedNotification, Toast.LENGTH_SHORT).show()
    }

    /**
     * Both the QR code and the photo forward plain taps to viewModel.clickImage. Returning true
     * from the long-click listener marks the long press as consumed, so releasing it does not also
     * fire the QR click.
     */
    override fun initActions() {
        requireView().findViewById<ImageView>(R.id.qr_code_small).setOnLongClickListener {
            copyLink()
            true
        }

        requireView().findViewById<ImageView>(R.id.qr_code_small).setOnClickListenerWithLogging {
            viewModel.clickImage()
        }
        requireView().findViewById<ImageView>(R.id.image).setOnClickListenerWithLogging {
            viewModel.clickImage()
        }

        // The share listener sits on the inner R.id.clicks view of the share button, the same view
        // the Share onboarding overlay styles in initViews.
        requireView().findViewById<View>(R.id.button_share).findViewById<ImageView>(R.id.clicks).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.cards_share_card_action)
            showShareDialog()
        }
        requireView().findViewById<CardView>(R.id.button_more).setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.cards_edit_action)
            moreMenu.showHide()
        }
    }

    private fun shareLink(link: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, link)
            .setType("text/plain")

        try {
            startActivity(sharingIntent)
        } catch (noSendApp: ActivityNotFoundException) {
            Toast.makeText(requireActivity(), R.string.deprecated_toast_no_send_app, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The navigation passes no arguments, so the share destination can only get the card through
     * DataRepository.currentSharingCard, which must be set first.
     */
    private fun showShareDialog() {
        DataRepository.currentSharingCard = card
        nav.navigate(R.id.action_navigation_to_share)
    }

    /**
     * Both observers are registered with this fragment as the lifecycle owner.
     */
    override fun initObservers() {
        viewModel.fullScreenMode.observe(this, ::startFullscreenEnterAnimation)
        viewModel.cardDeletedAction.observe(this, ::observeOnCardDeleted)
    }

    /**
     * On success true is pushed into refreshCardsFromDB; completion and messages are left to
     * observeOnUiState with the auto_doneAction string.
     */
    private fun observeOnCardDeleted(request: Request<Int>) {
        observeOnUiState(
            request, doneAction = { DataRepository.refreshCardsFromDB.onNext(true) },
            gracefulDoneMessage = R.string.auto_doneAction
        )
    }

    private fun startFullscreenAnimation(flag: String) {
        // need to cache API_Card to use it on Fullscreen activity
        DataRepository.vCardCache = card

        val options = ActivityOptions
            .makeSceneTransitionAnimation(
                activity,
                android.util.Pair(requireView().findViewById<ImageView>(R.id.image), getString(R.string.deprecated_tn_image)),
                android.util.Pair(requireView().findViewById<ImageView>(R.id.qr_code_small), getString(R.string.deprecated_tn_qr_code))
            )
            .toBundle()

        val intent = Intent(activity, StartActivity::class.java)
        intent.putExtra(flag, true)
        intent.putExtra(ARG_PAGER_POSITION, pagerPosition)
        activity.startActivity(intent, options)
    }

    private fun testShowOverlayDelayed() {
        val overlay = activity.findViewById<View>(R.id.test_overlay)
        obsTimer += Observable.timer(5, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    overlay.showAnimated(duration = 3000)
                },
                { }
            )
    }

    private fun testHideOverlay() {
        val overlay = activity.findViewById<View>(R.id.test_overlay)
        overlay.visible(false)
    }

    /**
     * Fades the more button and the small QR code to fully visible or fully hidden over 200 ms;
     * the photo, name and position are not touched.
     */
    private fun showTransitionUI(show: Boolean) {
        val alpha = if (show) 1f else 0f
        requireView().findViewById<CardView>(R.id.button_more).animate().alpha(alpha).setDuration(200).start()
        requireView().findViewById<ImageView>(R.id.qr_code_small).animate().alpha(alpha).setDuration(200).start()
    }

    /**
     * Ignored for welcome cards, and a false value does nothing. On true, the system bars are
     * hidden and the overlay controls fade out. The 200 ms wait matches the fade in
     * showTransitionUI, so the switch happens once the controls are invisible.
     */
    private fun startFullscreenEnterAnimation(start: Boolean) {
        if (isWelcome) return
        if (start) {
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            showTransitionUI(false)
            // short delay before moving to the fullscreen activity
            obsTimer += Observable.timer(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        moveToFullscreenActivity()
                    },
                    { }
                )
        }
    }

    /**
     * The card and the loaded drawable are stored in DataRepository for the fullscreen screen. The
     * drawable is also reapplied to the photo with CENTER_CROP. When the host is not the cards
     * Activity, the safe cast yields null and nothing is shown.
     */
    private fun moveToFullscreenActivity() {
        // need to cache API_Card to use it on Fullscreen activity
        DataRepository.vCardCache = card
        DataRepository.fullscreenImageCached = fullscreenImageCached
        fullscreenImageCached?.let {
            requireView().findViewById<ImageView>(R.id.image).setImageDrawable(it)
            requireView().findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER_CROP
        }
        (activity as? Activity)?.apply {
            showFullscreenWithoutSharedElements(
                requireView().findViewById(R.id.image),
                requireView().findViewById(R.id.name),
                requireView().findViewById(R.id.position_at_company)
            )
        }
    }

    /**
     * Restores the controls faded out before the fullscreen switch, so they are visible again when
     * the user comes back to this card.
     */
    override fun onResume() {
        showTransitionUI(true)

        super.onResume()
    }

    /**
     * Declared inner so that it can reach requireView, isWelcome and fullscreenImageCached of the
     * fragment. Every view is nullable except til_address, which setOrHide takes alongside the
     * address field.
     */
    inner class CardFieldsFiller(
        val image: ImageView?,
        val name: TextView?,
        val position_at_company: TextView?,
        val qr_code: ImageView?,
        val description: TextView?,
        val email: TextView?,
        val phones: LinearLayout?,
        val socials: LinearLayout?,
        val til_address: TextInputLayout,
        val address_field: TextInputEditText?,
        val website: TextView?
    ) {

        /**
         * Position text rules: with title "Engineer" and company "Acme" it reads "Engineer", the
         * deprecated_position_at_company string, then "Acme". A title alone or a company alone is
         * shown by itself, and with neither the view is hidden. For company cards the name shows
         * companyName, and the hidden position stays hidden because the later when only sets text
         * or hides.
         */
        fun fill(
            card: API_Card,
            context: Context
        ) {
            name?.text = card.name()
            position_at_company?.visible(true)
            if (card.isCompanyCard()) {
                name?.text = card.companyName
                position_at_company?.visible(false)
            } else {
                position_at_company?.visible(true)
            }
            when {
                card.title.isNullOrEmpty() || card.companyName.isNullOrEmpty() -> {
                    when {
                        !card.title.isNullOrEmpty() -> position_at_company?.text = card.title.toString()
                        card.companyName.isNullOrEmpty() -> position_at_company?.visible(false)
                        else -> position_at_company?.text = card.companyName.toString()
                    }
                }
                else -> {
                    position_at_company?.text = card.title + " " + App.context.getString(R.string.deprecated_position_at_company) + " " + card.companyName
                }
            }

            // собираем поля телефонов и соцсетей, чтобы можно было их всех разом сделать нужного размера
            val tvPhones = ArrayList<TextView?>()
            val tvAccounts = ArrayList<TextView?>()
            // The QR code is found through requireView rather than the qr_code parameter; it
            // encodes card.getSmallQR() at 70 dp in RD_black.
            requireView().findViewById<ImageView>(R.id.qr_code_small)?.setImageBitmap(encodeQR(card.getSmallQR(), context.dip(70), context.resources.getColor(R.color.RD_black)))

            description?.setOrHide(card.description)
            email?.setOrHide(card.eMail)

            // Old rows are removed first, so filling the same views again does not duplicate
            // phones or socials.
            phones?.removeAllViews()
            card.phones.forEach {
                val inf: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val tvPhone = addPhone(inflater = inf, phone = it)
                tvPhones.add(tvPhone)
            }

            socials?.removeAllViews()
            // Unlike phones, socialAccounts may be null, in which case no rows are added.
            card.socialAccounts?.forEach {
                val inf: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val tvAccount = addSocialAccount(inflater = inf, account = it)
                tvAccounts.add(tvAccount)
            }

            address_field?.setOrHide(card.postalAddress?.toString(), til_address)
            website?.setOrHide(card.website)

            // The load is asynchronous: fill returns before onResourceReady runs, and only then
            // are fullscreenImageCached and the photo set.
            image?.let {
                GlideApp.with(context)
                    .loadWithProgress(Images.getUrl(card.image))
                    .centerCrop()
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            fullscreenImageCached = resource
                            it.setImageDrawable(fullscreenImageCached)
                            it.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                    })
            }

            // Welcome cards shrink every text view, including the phone numbers and social names
            // collected above, to 80%. For example a 48 px size at scale density 3 becomes px2sp
            // 16, then 12.8 sp, which is about 38.4 px. The float setter interprets the value in
            // sp.
            if (isWelcome) {
                val textViews = arrayListOf<TextView?>(
                    name, position_at_company,
                    description, email, website, address_field
                )
                textViews.addAll(tvPhones.filterNotNull())
                textViews.addAll(tvAccounts.filterNotNull())
                textViews.filterNotNull().forEach {
                    it.textSize = 0.8f * requireActivity().px2sp(it.textSize.toInt()).toFloat()
                }
            }
        }

        /**
         * The row is inflated with attachToRoot false, so it gets the container's layout params
         * but is attached only by the explicit addView. The number TextView is returned for the
         * welcome-size scaling.
         */
        private fun addPhone(inflater: LayoutInflater, phone: API_Phone): TextView? {
            val tvPhone = inflater.inflate(R.layout.item_card_phone, phones, false)
            tvPhone.findViewById<TextView>(R.id.type).text = phone.type
            tvPhone.findViewById<TextView>(R.id.number).text = phone.numberFormatted
            phones?.addView(tvPhone)

            return tvPhone.findViewById<TextView>(R.id.number)
        }

        fun goToLink(link: String?) {
            if (link == null) return
            var link_final = link
            if (!link_final.startsWith("http"))
                link_final = "http://" + link_final
            App.context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(
                        Uri.parse(link_final)
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
            )
        }

        /**
         * The display name falls back to userId when displayName is null or empty.
         */
        private fun addSocialAccount(inflater: LayoutInflater, account: API_SocialAccount): TextView? {
            val displayName = if (account.displayName.isNullOrEmpty()) account.userId else account.displayName

            // The account type name is matched by case-insensitive prefix, so "LinkedIn" matches
            // "linked". A match returns the button drawable and a profile link formatted from
            // userId; a null type or an unmatched name yields null.
            val getResHandleTwitter = { ->
                account.type?.name
                    ?.let(fun(accName: String): Pair<Int, String>? {
                        if (accName.startsWith("facebook", ignoreCase = true)) {
                            return R.drawable.rd_button_facebook to App.context.getString(R.string.deprecated_link_facebook, account.userId)
                        }
                        if (accName.startsWith("twitter", ignoreCase = true)) {
                            return R.drawable.rd_button_twitter to App.context.getString(R.string.deprecated_link_twitter, account.userId)
                        }
                        if (accName.startsWith("linked", ignoreCase = true)) {
                            return R.drawable.rd_button_linkedin to App.context.getString(R.string.deprecated_link_linkedin, account.userId)
                        }
                        if (accName.startsWith("telegram", ignoreCase = true)) {
                            return R.drawable.rd_button_telegram to App.context.getString(R.string.deprecated_link_telegram, account.userId)
                        }
                        if (accName.startsWith("instagram", ignoreCase = true)) {
                            return R.drawable.rd_button_instagram to App.context.getString(R.string.deprecated_link_instagram, account.userId)
                        }
                        return null
                    })
            }

            val tvAccount = inflater.inflate(R.layout.item_card_social_account, socials, false)
            // An unrecognised account returns null from the method, so its inflated row is never
            // added and no TextView goes into the scaling list.
            val (iconRes, link) = getResHandleTwitter() ?: return null

            tvAccount.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
            // displayName is still null when both displayName and userId are missing, and then an
            // empty name is shown.
            tvAccount.findViewById<TextView>(R.id.user).text = displayName ?: ""
            tvAccount.setOnClickListener { goToLink(link) }

            socials?.addView(tvAccount)
            return tvAccount.findViewById<TextView>(R.id.user)
        }
    }
}
