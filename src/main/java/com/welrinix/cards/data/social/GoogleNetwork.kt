/*
 * Google sign-in adapter behind SocialNetwork. login launches the sign-in intent from a fragment,
 * and the host must forward the result to onActivityResult. That method reads the account and
 * signs in to the app backend through DataRepository, unless a session already exists. Failures
 * and cancels go to loginError, with a null message for a cancel. getProfileInfo builds an
 * API_Card from the last signed-in account, and logout signs out before running its action.
 */
package com.welrinix.cards.data.social

import android.content.Intent

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseFragment
import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository

import timber.log.Timber

class GoogleNetwork(val loginSuccessful: () -> Unit,
                    val loginError: (String?) -> Unit
) : SocialNetwork {

    /**
     * Marks the sign-in request, so onActivityResult ignores results that carry other request
     * codes.
     */
    private val REQUEST_GOOGLE_SIGN_IN = 9001
    /**
     * The options never call requestIdToken, so the account's idToken may be null.
     * onActivityResult then sends the literal "null_access_token" instead.
     */
    private val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build()
    private val mGoogleSignInClient = GoogleSignIn.getClient(App.context, googleSignInOptions)

    init {
        prepare()
    }

    override fun prepare() {

    }

    /**
     * The result goes to the fragment's host, which must pass it on to onActivityResult.
     */
    override fun login(fragment: BaseFragment<*>) {
        val intent = mGoogleSignInClient.signInIntent
        fragment.startActivityForResult(intent, REQUEST_GOOGLE_SIGN_IN)
    }

    override fun checkIsLoggedIn(): Boolean {
        // Logged in here means Google Sign-In returns a last signed-in account.
        val account = GoogleSignIn.getLastSignedInAccount(App.context)

        Timber.d("(G+) loggedIn == ${account != null}")

        return if (account != null) {
            Timber.d("name: ${account.displayName}")
            Timber.d("contact_id: ${account.id}")
            Timber.d("token present: ${account.idToken != null}")
            Timber.d("email: ${account.email}")

            true
        } else false
    }

    override fun getProfileInfo(action: (API_Card) -> Unit) {
        val lastGoogleAccount = GoogleSignIn.getLastSignedInAccount(App.context)

        // Without an account the caller still gets a card, with default fields.
        if (lastGoogleAccount == null) {
            action(API_Card())
            return
        }

        // For example, givenName "null" gives a null firstName, a missing email gives "", and a
        // missing photoUrl gives a null image.
        val card = lastGoogleAccount.givenName.let {
            API_Card(
                // the literal string "null" is treated as a missing name
                firstName = if ("null" == it) null else it,
                lastName = lastGoogleAccount.familyName.let { if ("null" == it) null else it },
                eMail = lastGoogleAccount.email.orEmpty(),
                image = lastGoogleAccount.photoUrl?.toString()
            )
        }

        action(card)
    }

    override fun onActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Throws ApiException when sign-in failed or was cancelled, which jumps straight
                // to the catch block.
                val account = task.getResult(ApiException::class.java)
                Timber.w("Google: LOGIN - SUCCESS")
                checkIsLoggedIn()

                // The ID token is read from the last signed-in account, not from the task result.
                val idToken = GoogleSignIn.getLastSignedInAccount(App.context)?.idToken

                if (!DataRepository.isLoggedIn()) {
                    DataRepository.loginByGoogle(account?.id!!, idToken ?: "null_access_token", loginSuccessful)
                } else {
                    loginSuccessful()
                }

            } catch (e: ApiException) {
                // User pressed back button
                if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // Any status other than a cancel becomes a message that contains the status
                    // code number.
                    loginError("Error code: ${e.statusCode}")
                } else {
                    loginError(null)
                }
                Timber.e("signInResult:failed code=" + e.statusCode)
            }
        }
    }

    override fun logout(action: () -> Unit) {
        Timber.w("called in ${this.javaClass}")
        // action runs only in the result callback, after the sign-out request completes.
        Auth.GoogleSignInApi.signOut(mGoogleSignInClient.asGoogleApiClient()).setResultCallback {
            Timber.w("GOOGLE LOGOUT status == $it")
            action()
        }
    }
}
