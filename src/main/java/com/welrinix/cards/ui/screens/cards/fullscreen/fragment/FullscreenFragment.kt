/*
 * Shows one card full screen with its QR code, name and a link hint whose link part is colored.
 * initViews clears the texts and calls setupWithCard, which ends by drawing the QR through
 * setupWithQR. When no card is cached, setupWithCard fetches the user's cards, picks one and calls
 * itself again. The card image comes from the repository cache or from Glide, and the activity's
 * enter transition is held back until Glide finishes. Background taps and plain QR taps go through
 * close(), a long press on the QR copies the link, and an onboarding message appears after one
 * second until the user dismisses it.
 */
package com.welrinix.cards.ui.screens.cards.fullscreen.fragment

import android.content.ClipData
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welrinix.base.BaseFragment
import com.welrinix.base.hideAnimated
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.anonymous
import com.welrinix.cards.utils.encodeQR
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import kotlinx.android.synthetic.main.fragment_vcard_fullscreen.*
import org.jetbrains.anko.clipboardManager
import java.util.concurrent.TimeUnit

class FullscreenFragment : BaseFragment<`ViewModel`>(
    layoutId = R.layout.fragment_vcard_fullscreen,
    viewModelClass = `ViewModel`::class.java,
    screenName = Analytics.Screen.Cards
) {

    companion object {
        fun newInstance() = FullscreenFragment()
    }

    /**
     * When set, close() runs this instead of the base class close.
     */
    var customCloseAction: (() -> Unit)? = null

    var isModeVCard = false
    /**
     * Starts from the repository's cached card; null makes setupWithCard fetch cards.
     */
    var card: API_Card? = DataRepository.vCardCache

    override fun initViews() {
        // Cleared first because setupWithCard may fill these texts only after a fetch finishes.
        link_hint.text = ""
        name.text = ""
        position_at_company.text = ""

        setupWithCard()
        setupButtonMode()
        showOnboardingIfNeeded()
    }

    override fun initObservers() {

    }

    override fun initActions() {
        // Closes when the finger lifts or the gesture is cancelled; returning true consumes every
        // event, so this view receives the whole gesture.
        clickable_area.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL)
                close()
            true
        }

        qr_code.setOnLongClickListener {
            copyLink()
            true
        }

        qr_code.setOnClickListener {
            close()
        }

        button_mode.setOnClickListenerWithLogging {
            // The flag must flip before both calls below, since each reads it.
            isModeVCard = !isModeVCard
            setupButtonMode()
            setupWithQR()

        }
        // Hidden as soon as it is wired, so the mode toggle above cannot be reached while the
        // button stays hidden.
        button_mode.visible(false)
    }

    //region ONBOARDING

    private fun showOnboardingIfNeeded() {
        onboarding_message.visible(false)
        // The flag is set only by the close control, so the message returns on every open until it
        // is dismissed.
        if (!App.isOnboardingFullscreenShownOnce) {
            obsTimer += Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // An empty listener makes the message clickable, so taps on it do not fall
                    // through to clickable_area and close the screen.
                    onboarding_message.setOnClickListener { /*empty*/ }
                    onboarding_close.setOnClickListener {
                        App.isOnboardingFullscreenShownOnce = true
                        onboarding_message?.hideAnimated()
                    }

                    onboarding_message?.alpha = 0f // Ensure alpha is 0 before showing!
                    onboarding_message?.visible(true)
                    onboarding_message?.showAnimated()
                }

        }
    }
    //endregion

    private fun setupWithQR() {
        // A missing card or payload leaves the current QR image unchanged.
        val input = if (isModeVCard) card?.vcard() else card?.connectionUrl
        // Fades out over 150 ms, swaps the bitmap, then fades back in, so the content change is
        // not visible.
        if (input != null) qr_code.hideAnimated(150) {
            qr_code.setImageBitmap(encodeQR(input, 1024, Color.BLACK))
            qr_code.showAnimated(duration = 150)
        }
    }

    private fun setupButtonMode() {
        button_mode.text = getString(if (isModeVCard) R.string.auto_switchToUrlAction else R.string.auto_switchToVcardAction)
    }

    private fun setupWithCard() {
        if (card == null) {
            // Forced fetch; the stored pager position is used unless it is past the end, e.g.
            // position 3 with 2 cards falls back to 0, and the recursive call then runs with card
            // set.
            obs += DataRepository.getMyCards(action = { array ->
                var position = DataRepository.lastUserCardPositionInPager
                if (position >= array.size) {
                    position = 0
                }

                card = array[position]
                setupWithCard()
            }, force = true)
                .subscribe({}, DataRepository.error)
            // Stops here so the views are filled only by the recursive call.
            return
        }

        card?.let { card ->
            name.text = card.name()
            position_at_company.visible(false)
            // Company cards show the company name in place of card.name(), or anonymous() when
            // that name is null or empty.
            if (card.isCompanyCard()) {
                // This card is for a company
                position_at_company.visible(false)
                if (card.companyName.isNullOrEmpty()) {
                    name.text = anonymous()
                }
                else {
                    name.text = card.companyName
                }
            }
            // A null URL still produces the hint followed by one space.
            setupHint(card.connectionUrl ?: "")
        }

        // Reuse the cached image when one is available
        if (DataRepository.fullscreenImageCached != null) {
            image.setImageDrawable(DataRepository.fullscreenImageCached)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        else {
            // Holds the enter transition so that it starts only after Glide reports success or
            // failure.
            activity.supportPostponeEnterTransition()
            GlideApp.with(this)
                .load(Images.getUrl(card?.image))
                .centerCrop()
                .dontAnimate()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        activity.supportStartPostponedEnterTransition()
                        // Returning false leaves Glide's own handling of the result in place.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        activity.supportStartPostponedEnterTransition()
                        return false
                    }
                })
                .into(image)
        }

        // Reached in both image branches, and only once card has been resolved.
        setupWithQR()
    }

    override fun close() {
        // invoke returns Unit, which is non-null, so super.close() runs only when no custom action
        // is set.
        customCloseAction?.let {
            it.invoke()
        } ?: super.close()
    }

    private fun setupHint(link: String) {
        val hint = getString(R.string.auto_fullscreenQrHintText)
        val fullText = "$hint $link"
        val spannable= SpannableString(fullText)
        // Colors only the link: for a 10-character hint the span covers index 11 to the end,
        // skipping the hint and the space.
        spannable.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.RD_accent)),
            hint.length + 1,
            fullText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        link_hint.text = spannable
    }

    /**
     * Copies the connection URL under the label "link" and confirms it with a toast.
     */
    private fun copyLink() {
        activity.clipboardManager.setPrimaryClip(
            ClipData.newPlainText("link", card?.connectionUrl)
        )
        Toast.makeText(requireActivity(), R.string.auto_linkCopiedNotification,
            Toast.LENGTH_SHORT).show()
    }
}
