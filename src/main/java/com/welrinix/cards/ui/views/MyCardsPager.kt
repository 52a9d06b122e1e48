/*
 * Shows a horizontal pager of cards where each page is a fragment rebuilt from a card stored as
 * JSON in its arguments. setData installs a new card array, optionally on a new fragment manager,
 * and rebinds the three page indicators. It then reports the first card to the selection listener,
 * while later swipes report through the page listener that setOnCardSelectedListener installs. The
 * inner Adapter bumps a counter on every data change so page ids change and pages are recreated.
 * The style methods set pager height and which indicator shows; isLarge and modeThreeLines only
 * affect fragments that getItem creates afterwards.
 */
package com.welrinix.cards.ui.views

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.welrinix.base.BaseCustomView
import com.welrinix.base.BaseFragment
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.pageradapterfix.MovableFragmentStatePagerAdapter
import com.welrinix.cards.utils.positionAtCompany
import kotlinx.android.synthetic.main.fragment_my_card.*
import kotlinx.android.synthetic.main.fragment_my_card_large.*
import kotlinx.android.synthetic.main.view_my_cards_pager.view.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.onPageChangeListener
import timber.log.Timber

class MyCardsPager(context: Context, attrs: AttributeSet? = null) :
    BaseCustomView(context, attrs, R.layout.view_my_cards_pager) {
    lateinit var adapter: Adapter
    private var isLarge = false
    private var cardSelectedListener = { _: API_Card -> }
    private var modeThreeLines = true

    /**
     * All three indicators follow the same pager; the dark one is shown first, but styleLight then
     * leaves only the light indicator visible, and style3Lines sets the 88dp height.
     */
    init {
        adapter = Adapter(activity.supportFragmentManager)
        viewpager.adapter = adapter
        indicator_dark.setViewPager(viewpager)
        indicator_light.setViewPager(viewpager)
        indicator_clone.setViewPager(viewpager)

        indicator_dark.visible(true)
        indicator_light.visible(false)
        indicator_clone.visible(false)
        styleLight()
        style3Lines()
    }

    /**
     * A non-null manager replaces the whole adapter so new pages are created under that manager;
     * the indicators are rebound after every data change so they match the new page count.
     */
    fun setData(data: Array<API_Card>, manager: FragmentManager? = null) {
        if (manager != null) {
            adapter = Adapter(manager)
            viewpager.adapter = adapter
        }
        adapter.data = data
        indicator_dark.setViewPager(viewpager)
        indicator_light.setViewPager(viewpager)
        indicator_clone.setViewPager(viewpager)

        // Fires for data[0] whatever page the pager is showing; empty data fires nothing.
        if (data.isNotEmpty())
            cardSelectedListener(data[0])
        // With zero or one card the indicator row is hidden but still takes up its layout space.
        lay_indicators.visibility = if (data.size <= 1) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Returns null when the pager position is past the data, e.g. position 3 after data shrinks to
     * 2 cards.
     */
    fun currentItem() = adapter.getDataItem(viewpager.currentItem)

    fun getPosition() = viewpager.currentItem

    /**
     * Only the upper bound is checked; the jump happens without animation.
     */
    fun setPosition(pos: Int) {
        if (pos < adapter.count)
            viewpager.setCurrentItem(pos, false)
        else
            Timber.e("Wrong pos ($pos) - over adapters count")
    }

    /**
     * The stored listener is also used by setData; each page selection logs an analytics event
     * before reporting the card at that page.
     */
    fun setOnCardSelectedListener(listener: (API_Card) -> Unit) {
        cardSelectedListener = listener
        viewpager.onPageChangeListener {
            onPageSelected {
                Analytics.logEventFirebase(Analytics.FirebaseEventName.card_picker_swiped)
                listener(adapter.getCard(it))
            }
        }
    }

    /**
     * 324dp tall with 36dp side padding; already created pages keep the small layout until the
     * adapter rebuilds them.
     */
    fun styleLarge() {
        isLarge = true
        viewpager.layoutParams.height = context.dip(324)
        viewpager.setPadding(context.dip(36), 0, context.dip(36), 0)
    }

    fun styleLight() {
        indicator_light.visible(true)
        indicator_dark.visible(false)
        indicator_clone.visible(false)
    }

    fun styleClone() {
        indicator_clone.visible(true)
        indicator_dark.visible(false)
        indicator_light.visible(false)
    }

    /**
     * Matches by card id; a null or unknown id leaves the position unchanged.
     */
    fun select(integer: Int?) {
        val index = adapter.data.indexOfFirst { it.id == integer }
        if (index >= 0) {
            setPosition(index)
        }
    }

    /**
     * Only the pager height changes here; existing pages keep their line mode until recreated.
     */
    fun style3Lines() {
        modeThreeLines = true
        viewpager.apply {
            layoutParams.height = context.dip(88)
        }
    }

    fun style2Lines() {
        modeThreeLines = false
        viewpager.apply {
            layoutParams.height = context.dip(72)
        }
    }

    /**
     * After the second data set on three cards, page 2 gets id "last_2" and pages 0 and 1 use
     * their card JSON, so equal cards at different positions share an id.
     */
    inner class Adapter(fm: FragmentManager) : MovableFragmentStatePagerAdapter(fm) {
        private var updateCounter = 0
        var data: Array<API_Card> = arrayOf()
            set(value) {
                field = value
                // The counter must change before notifyDataSetChanged so the adapter sees new ids
                // during that refresh.
                updateCounter++
                notifyDataSetChanged()
            }

        // Ids depend on the card content and the update counter, so pages get recreated after data changes
        override fun getItemId(position: Int): String =
            if (position == count - 1)
                "last_$updateCounter"
            else
                data.getOrNull(position)?.let { App.gson.toJson(it) } ?: "null_$updateCounter"

        /**
         * Any exception while restoring saved page state is caught and ignored, so the view
         * carries on instead of failing during restore.
         */
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
            try {
                super.restoreState(state, loader)
            } catch (e: Exception) {
            }
        }

        /**
         * Throws on an out-of-range index, unlike getDataItem.
         */
        fun getCard(idx: Int) = data[idx]
        fun getDataItem(pos: Int) = if (pos < data.size) data[pos] else null
        /**
         * The fragment type is fixed at creation from isLarge, and the line mode from
         * modeThreeLines.
         */
        override fun getItem(pos: Int): Fragment = data[pos].let {
            if (isLarge) LargeCardFragment.newInstance(it) else CardFragment.newInstance(
                it,
                modeThreeLines
            )
        }

        override fun getCount() = data.size
    }

    /**
     * The card is parsed again from the "data" argument on every access of the card property.
     */
    class CardFragment : BaseFragment<ViewModel>(R.layout.fragment_my_card) {
        private val card
            get() = fromJson(arguments?.getString("data"))
        private val modeThreeLines
            get() = arguments?.getBoolean("3") ?: true

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Two-line mode shrinks the page to 72dp, hides the info line and uses the tiny image
            // size.
            if (!modeThreeLines) {
                root_lay.layoutParams.height = view.context.dip(72)
                info.visible(false)
                image.setTinySize()
            } else {
                image.setSmallSize()
            }

            card.apply {
                name.text = name()
                val mTitle = title ?: ""
                val mCompanyName = companyName ?: ""
                // With title "T" and company "C", position shows "T", the at-company string and a
                // trailing space, and company shows "C" in its own view; a missing company leaves
                // just "T".
                val s =
                    if (mTitle.isNotEmpty() && mCompanyName.isNotEmpty())
                        "$mTitle ${getString(R.string.deprecated_position_at_company)} "
                    else
                        mTitle
                position.text = s
                company.text = mCompanyName

                // Info prefers the email, then the first formatted phone, else empty.
                info.text = eMail ?: phones.firstOrNull()?.numberFormatted ?: ""
                // Company cards replace name and company with the company name and the website,
                // falling back to the postal city and state.
                if (isCompanyCard()) {
                    name.text = companyName
                    company.text = website ?: postalAddress?.cityState() ?: ""
                }
                // The qualifier picks the fragment's image view rather than the card's image
                // field.
                this@CardFragment.image.update(name(), image, null)
            }
        }

        companion object {
            /**
             * The arguments hold the card JSON under "data" and the line mode under "3".
             */
            fun newInstance(card: API_Card, modeThreeLines: Boolean) =
                CardFragment().apply {
                    arguments = bundleOf("data" to card.toJson()).apply {
                        putBoolean("3", modeThreeLines)
                    }
                }

            private fun API_Card.toJson() = Gson().toJson(this)
            private fun fromJson(str: String?) = Gson().fromJson(str, API_Card::class.java)
        }
    }

    /**
     * A non-null closeAsNavigateUpFunction replaces the default navigate-up behaviour.
     */
    class LargeCardFragment(val closeAsNavigateUpFunction: (() -> Unit)? = null)
        : BaseFragment<ViewModel>(R.layout.fragment_my_card_large) {

        private val card
            get() = fromJson(arguments?.getString("data"))

        override fun closeAsNavigateUp() {
            if (closeAsNavigateUpFunction == null)
                super.closeAsNavigateUp()
            else
                closeAsNavigateUpFunction.invoke()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            card.apply {
                large_name.text = name()
                val mTitle = title ?: ""
                val mCompanyName = companyName ?: ""
                // positionAtCompany builds the single combined position line here, unlike
                // CardFragment's two views.
                large_position_at_company.text = positionAtCompany(mTitle, mCompanyName)

                large_info.text = eMail ?: phones.firstOrNull()?.numberFormatted ?: ""
                if (isCompanyCard()) {
                    large_name.text = companyName
                    large_position_at_company.text = website ?: postalAddress?.cityState() ?: ""
                }
                // The image URL comes from Images.getUrl and is center-cropped into large_image.
                GlideApp
                    .with(this@LargeCardFragment)
                    .load(Images.getUrl(image))
                    .centerCrop()
                    .into(large_image)
            }
        }

        companion object {
            /**
             * Only the card goes into the arguments; the close callback is passed through the
             * constructor.
             */
            fun newInstance(card: API_Card, closeAsNavigateUp: (() -> Unit)? = null) =
                LargeCardFragment(closeAsNavigateUp).apply {
                    arguments = bundleOf("data" to card.toJson())
                }

            private fun API_Card.toJson() = Gson().toJson(this)
            private fun fromJson(str: String?) = Gson().fromJson(str, API_Card::class.java)
        }
    }
}
