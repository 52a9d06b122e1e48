/*
 * Shows the login bottom sheet. It builds a LoginPopupFragment whose SMS and email callbacks
 * dismiss the sheet and navigate to the login entry screen with the matching flag. The fragment is
 * wrapped in MyBottomSheet and shown. Both shown flags that CheckConditionsAndShow reads are then
 * set, so the prompt is not repeated.
 */
package com.welrinix.cards.ui.screens.cards.main

import androidx.core.os.bundleOf

import com.welrinix.base.ARG_LOGIN_VIA_EMAIL
import com.welrinix.base.ARG_LOGIN_VIA_SMS
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.ui.screens.cards.login.LoginPopupFragment
import com.welrinix.cards.ui.views.MyBottomSheet

class ShowLoginDialog(private val fragment: Fragment) : Function0<Unit> {
    override fun invoke() {
        // lateinit because the callbacks capture dialog before it is assigned; they only run on a
        // click, after it is set.
        lateinit var dialog: MyBottomSheet

        val loginFragment = LoginPopupFragment(
            clickSMS = {
                dialog.dismiss()
                fragment.nav.navigate(
                    R.id.action_navigation_to_login_enter_value,
                    bundleOf(ARG_LOGIN_VIA_SMS to true)
                )
            },
            clickEmail = {
                dialog.dismiss()
                fragment.nav.navigate(
                    R.id.action_navigation_to_login_enter_value,
                    bundleOf(ARG_LOGIN_VIA_EMAIL to true)
                )
            }
        )

        dialog = MyBottomSheet(fragment, contentFragment = loginFragment)
        dialog.show()
        Fragment.isLoginDialogShown = true
        App.isLoginPopupShownOnce = true
    }
}
