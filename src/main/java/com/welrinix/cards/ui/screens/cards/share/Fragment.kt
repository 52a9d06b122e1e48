/*
 * Runs a card-sharing screen with four pages (link, email, SMS/phone, rapid code) in a ViewPager,
 * kept in step with a segmented button bar. Tapping a segment moves the pager to that page. Each
 * page change logs an analytics event and moves the highlighted segment back to match. A segment
 * position, a pager page, an adapter fragment and an event entry all share one index, so the order
 * of the four must stay the same everywhere.
 */
package com.welrinix.cards.ui.screens.cards.share

import androidx.viewpager.widget.ViewPager
import co.ceryle.segmentedbutton.SegmentedButtonGroup
import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.ui.screens.cards.share.emailphone.ShareEmailPhoneFragment
import com.welrinix.cards.ui.screens.cards.share.link.ShareLinkFragment
import com.welrinix.cards.ui.screens.cards.share.rapid.ShareRapidFragment
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.pageradapterfix.MovableFragmentStatePagerAdapter
import kotlinx.android.synthetic.main.fragment_share.*
import org.jetbrains.anko.support.v4.onPageChangeListener

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_share,
    titleId = R.string.deprecated_title_empty,
    menuId = R.menu.send_menu,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.ShareCardLink
) {

    override fun initViews() {
        // The close icon in the app bar dismisses the screen through close().
        actionBar.setup(getString(R.string.auto_shareCardAction),
            AppBarIconOption.CROSS_CLOSE{close()}
        )

        segmentedButtonGroup.setOnClickedButtonListener(object :SegmentedButtonGroup.OnClickedButtonListener{
            // The segment position is used directly as the pager page index, with a smooth scroll.
            override fun onClickedButton(position: Int) {
                pager.setCurrentItem(position, true)
            }
        })

        pager.adapter = Adapter()

        pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {


                // This list is indexed by page position and follows the adapter's fragment order;
                // for example, page 2 is the phone fragment and logs card_share_sms_selected.
                val firebaseEvent = listOf(
                    Analytics.FirebaseEventName.card_share_link_selected,
                    Analytics.FirebaseEventName.card_share_email_selected,
                    Analytics.FirebaseEventName.card_share_sms_selected,
                    Analytics.FirebaseEventName.card_share_code_selected
                )

                Analytics.logEventFirebase(firebaseEvent[position])

            }

        })

    }

    override fun initActions() {
        // This is a second page listener alongside the analytics one, so both run; it moves the
        // segment highlight when the user swipes.
        pager.onPageChangeListener{
            onPageSelected {
                segmentedButtonGroup.setPosition(it, true)
            }
        }

    }

    inner class Adapter: MovableFragmentStatePagerAdapter(childFragmentManager) {

        private var updateCounter = 0

        /**
         * The fragments are built once for each adapter, so getItem returns the same instance
         * every time a position is asked for.
         */
        private val fragments = arrayListOf<BaseFragment<*>>(
            ShareLinkFragment(),
            // configured to email
            ShareEmailPhoneFragment.newInstance(true),
            // configured to phone
            ShareEmailPhoneFragment.newInstance(false),
            ShareRapidFragment()
        )

        override fun getItem(pos: Int): androidx.fragment.app.Fragment {
            return fragments[pos]
        }

        override fun getCount(): Int {
            // The fixed count must match both the fragments list and the analytics event list.
            return 4
        }

        /**
         * The item id is the position as text, so page 3 has the id "3".
         */
        override fun getItemId(position: Int): String {
            return position.toString()
        }
    }

}
