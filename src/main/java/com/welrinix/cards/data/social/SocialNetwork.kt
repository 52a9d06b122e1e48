/*
 * Declares a social login provider: login from a fragment, activity result forwarding, profile
 * delivery as an API_Card, and logout.
 */
package com.welrinix.cards.data.social

import android.content.Intent
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseFragment
import com.welrinix.cards.data.models.API_Card

interface SocialNetwork {

    fun prepare()

    fun checkIsLoggedIn(): Boolean

    fun login(fragment: BaseFragment<*>)

    fun onActivityResult(activity: BaseActivity,
                         requestCode: Int,
                         resultCode: Int,
                         data: Intent?)

    fun getProfileInfo(action: (API_Card) -> Unit)

    /**
     * The callback defaults to a no-op, so callers may omit it.
     */
    fun logout(action: () -> Unit = {})
}
