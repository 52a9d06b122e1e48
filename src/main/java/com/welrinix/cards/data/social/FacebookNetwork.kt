/*
 * Facebook login adapter behind SocialNetwork. The constructor registers a callback with the SDK's
 * LoginManager, and login starts the SDK flow from a fragment. The host must pass activity results
 * to onActivityResult so the callback manager can deliver them. A successful login signs in to the
 * app backend through DataRepository, unless a session already exists, and then calls
 * loginSuccessful; cancel and error go to loginError. getProfileInfo fetches the current user
 * through a Graph request and hands back an API_Card.
 */
package com.welrinix.cards.data.social

import android.content.Intent

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseFragment
import com.welrinix.base.getStringOrNull
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository

import org.jetbrains.anko.bundleOf

import timber.log.Timber

class FacebookNetwork(
    val loginSuccessful: () -> Unit,
    val loginError: (errorMsg: String?) -> Unit
) : SocialNetwork {

    /**
     * Collects the activity results forwarded by onActivityResult and routes them to the callback
     * registered in prepare.
     */
    private val facebookCallbackManager = CallbackManager.Factory.create()

    init {
        // Registering here, before login can be called, makes sure the login result has a
        // receiver.
        prepare()
    }

    override fun checkIsLoggedIn(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()

        // Logged in means a current token exists and has not expired. The profile below is only
        // logged.
        val isLoggedIn = accessToken != null && !accessToken.isExpired

        val profile: Profile? = Profile.getCurrentProfile()

        Timber.d("(FB) loggedIn == $isLoggedIn, profile == $profile")

        if (profile != null) {
            Timber.d("first name: ${profile.firstName}")
            Timber.d("last name: ${profile.lastName}")
            Timber.d("contact_id: ${profile.id}")
            Timber.d("uri: ${profile.linkUri}")
            Timber.d("name: ${profile.name}")
            Timber.d("pictureUri_100x100: ${profile.getProfilePictureUri(100, 100)}")
        }

        return isLoggedIn
    }

    override fun prepare() {
        LoginManager.getInstance()
            .registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Timber.w("Facebook: LOGIN - SUCCESS")
                    checkIsLoggedIn()

                    val token = loginResult.accessToken
                    // If the backend session already exists, the Facebook token is not sent again.
                    if (!DataRepository.isLoggedIn()) {
                        DataRepository.loginByFacebook(token.userId, token.token, loginSuccessful)
                    } else {
                        loginSuccessful()
                    }
                }

                override fun onCancel() {
                    // A null message marks a cancel, as opposed to an error, which carries a
                    // message.
                    loginError(null)
                }

                override fun onError(exception: FacebookException) {
                    loginError(exception.localizedMessage)
                }
            })
    }

    override fun onActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun login(fragment: BaseFragment<*>) {
        // The email permission is what lets the Graph request return the email field.
        LoginManager.getInstance().logInWithReadPermissions(fragment, listOf("public_profile", "email"))
    }

    override fun getProfileInfo(action: (API_Card) -> Unit) {
        getEmailAndPicture(action)
    }

    private fun getEmailAndPicture(onSuccess: (API_Card) -> Unit) {
        val request = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken()
        ) { json, response ->
            Timber.w("JSON: $json")

            val firstName = json.getStringOrNull("first_name")
            val lastName = json.getStringOrNull("last_name")
            val email = json.getStringOrNull("email")
            val pictureUrl = "https://graph.facebook.com/${json.getStringOrNull("id")}/picture?type=large"

            onSuccess(API_Card(
               firstName = firstName,
               lastName = lastName,
               eMail = email,
               image = pictureUrl
            ))
        }
        // Limits the Graph response to the four fields read in the callback. The picture URL is
        // built from the returned id.
        request.parameters = bundleOf("fields" to "id,email,first_name,last_name")
        request.executeAsync()
    }

    override fun logout(action: () -> Unit) {
        Timber.w("called in ${this.javaClass}")
        // action runs right after logOut returns, without waiting for any result.
        LoginManager.getInstance().logOut()

        action()
    }

}
