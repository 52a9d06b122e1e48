/*
 * Signs a user in with LinkedIn and turns their profile into an API_Card that prefills a card and
 * logs the user into DataRepository. In the OAuth flow, login opens LinkedinOAuthActivity, and the
 * host must forward the result to onActivityResult. That passes the returned code to gotAuthCode,
 * which exchanges it for a token and then calls getProfileInfoV2. The SDK path, getProfileInfo,
 * reads the session of LISessionManager instead. Both paths cache the card in prefilled, hand it
 * to the caller's action, and then either call DataRepository.loginByLinkedin or report
 * loginSuccessful directly if the repository is already logged in.
 */
package com.welrinix.cards.data.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.linkedin.platform.APIHelper
import com.linkedin.platform.LISessionManager
import com.linkedin.platform.errors.LIApiError
import com.linkedin.platform.errors.LIAuthError
import com.linkedin.platform.listeners.ApiListener
import com.linkedin.platform.listeners.ApiResponse
import com.linkedin.platform.listeners.AuthListener
import com.welrinix.base.BaseActivity
import com.welrinix.base.BaseFragment
import com.welrinix.base.getJSONArrayOrNull
import com.welrinix.base.getJSONObjectOrNull
import com.welrinix.base.getStringOrNull
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.LinkedinOAuthActivity
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import org.json.JSONObject
import timber.log.Timber

/**
 * Results go out only through the two constructor callbacks: loginSuccessful after the repository
 * login, and loginError with a message, or null when the user cancels.
 */
class LinkedinNetwork(
    val loginSuccessful: () -> Unit,
    val loginError: (String?) -> Unit
) : SocialNetwork {
    private var activity: WeakReference<FragmentActivity>? = null

    private val V2_AUTH_ENDPOINT = "https://www.linkedin.com/oauth/v2/authorization"
    private val V2_TOKEN_ENDPOINT = "https://www.linkedin.com/oauth/v2/accessToken"
    private val V2_CLIENT_ID = App.context.resources.getString(R.string.linkedin_oauth2_client_id)
    private val V2_CLIENT_SECRET =
        App.context.resources.getString(R.string.linkedin_oauth2_client_secret)
    private var unknownErrorLastChance = true
    /**
     * Set only after a successful code exchange and cleared by logout; it starts false for every
     * new instance, so it lasts only as long as this object.
     */
    private var v2LoggedIn = false

    companion object {
        val V2_REDIRECT_URI = App.context.resources.getString(R.string.linkedin_oauth2_redirect_uri)
        val REQUEST_CODE_AUTH = 101
        /**
         * Shared by all instances and increased on every login, so each request carries a
         * different state value: the first sends counterNum1, the next counterNum2.
         */
        var stateCounter = 1
    }

    private val v2AuthService: AuthorizationService = AuthorizationService(App.context)
    private val v2ServiceConfig = AuthorizationServiceConfiguration(
        Uri.parse(V2_AUTH_ENDPOINT),
        Uri.parse(V2_TOKEN_ENDPOINT)
    )

    /**
     * On success it fetches the profile with a no-op action, so the only visible outcome is the
     * repository login and the loginSuccessful or loginError callback.
     */
    private val authListener = object : AuthListener {
        override fun onAuthSuccess() {
            Timber.w("Linkedin: LOGIN - SUCCESS")
            getProfileInfo {}
        }

        override fun onAuthError(error: LIAuthError) {
            Timber.e("Linkedin: LOGIN - FAIL: $error")
            val message = error.toString()
            // a cancelled login reports no message
            loginError(
                when {
                    // A cancelled login maps to null, so callers can skip showing an error; an
                    // UNKNOWN_ERROR becomes the localized try-again text, and any other error is
                    // passed on as its raw string.
                    message.contains("USER_CANCELLED") -> null
                    message.contains("UNKNOWN_ERROR") -> App.context.getString(R.string.auto_tryAgainAction)
                    else -> message
                }
            )
        }
    }

    private var prefilled: API_Card? = null // fetch user data only once

    init {
        prepare()
    }

    private var codeSubscription: Disposable? = null


    override fun prepare() {

    }


    override fun login(fragment: BaseFragment<*>) {
        // Kept as a weak reference, so holding this object does not keep the activity alive.
        activity = WeakReference(fragment.activity)

        // The authorization request asks for a code response with the lite-profile and email
        // scopes; the code comes back through onActivityResult under REQUEST_CODE_AUTH.
        val uri = Uri.Builder()
            .scheme("https")
            .path("www.linkedin.com/oauth/v2/authorization")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", V2_CLIENT_ID)
            .appendQueryParameter("redirect_uri", V2_REDIRECT_URI)
            .appendQueryParameter("scope", "r_liteprofile r_emailaddress")
            .appendQueryParameter("state", "counterNum" + stateCounter++)
            .build()

        val intent = Intent(App.context, LinkedinOAuthActivity::class.java)
        intent.data = uri
        // Starting the activity from the fragment routes the result to the fragment's host, which
        // must pass it on to onActivityResult here.
        fragment.startActivityForResult(intent, REQUEST_CODE_AUTH)
    }


    override fun checkIsLoggedIn(): Boolean {
        LISessionManager.getInstance(App.context).let {
            // Either login path counts: a valid SDK session or a completed code exchange.
            val valid = it.session.isValid || v2LoggedIn
            Timber.d("(IN) loggedIn == $valid")
            return valid
        }
    }


    override fun getProfileInfo(action: (API_Card) -> Unit) {
        // A cached card is returned at once, with no network call and no repository login.
        prefilled?.let {
            action(it)
            return
        }


        // V.1 --->
        APIHelper.getInstance(App.context).getRequest(
            App.context,
            "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,positions,picture-url,public-profile-url,email-address,picture-urls::(original))?format=json",
            object : ApiListener {
                override fun onApiSuccess(apiResponse: ApiResponse) {
                    val profile = apiResponse.responseDataAsJson

                    // Only the first entry of positions.values is used for the company and title;
                    // if any level is missing, both fields stay null.
                    val currentJob = profile.getJSONObjectOrNull("positions")
                        ?.getJSONArrayOrNull("values")?.getJSONObjectOrNull(0)

                    val email: String? = profile.getStringOrNull("emailAddress")
                    val id: String? = profile.getStringOrNull("id")
                    val token = LISessionManager.getInstance(App.context).session?.accessToken?.value

                    Timber.w("LinkedIn PROFILE: $profile")

                    prefilled = API_Card(
                        firstName = profile.getStringOrNull("firstName"),
                        lastName = profile.getStringOrNull("lastName"),
                        companyName = currentJob?.getJSONObjectOrNull("company")?.getStringOrNull("name"),
                        title = currentJob?.getStringOrNull("title"),
                        eMail = email,
                        website = profile.getStringOrNull("publicProfileUrl"),
                        image = profile.getJSONObjectOrNull("pictureUrls")?.getJSONArrayOrNull("values")
                            ?.getStringOrNull(0)
                    )
                    // Safe to force because prefilled was assigned just above; the caller sees the
                    // card before the repository login starts.
                    action(prefilled!!)
                    if (!DataRepository.isLoggedIn()) {
                        // If the SDK session has no token, a placeholder string is sent in its
                        // place.
                        DataRepository.loginByLinkedin(id!!, token ?: "null_access_token", loginSuccessful)
                    } else loginSuccessful()
                }

                // API errors end the flow through loginError with the error's localized message.
                override fun onApiError(liApiError: LIApiError) {
                    Timber.e(liApiError)
                    loginError(liApiError.localizedMessage)
                }
            })
    }


    /**
     * Any earlier code subscription is disposed before the new exchange starts.
     */
    private fun gotAuthCode(code: String) {
        codeSubscription?.dispose()
        codeSubscription = null

        Timber.w("(!) gotAuthCode")
        DataRepository.linkedinAuth(
            code,
            V2_CLIENT_ID,
            V2_CLIENT_SECRET,
            V2_REDIRECT_URI
        ) {
            // A response without access_token counts as a failed login; with a token, it is stored
            // in DataRepository and the v2 flag is set before the profile is fetched.
            if (it.access_token != null) {
                Timber.w("Logged in sucessfully!")
                Timber.w("Linkedin: LOGIN - SUCCESS")
                DataRepository.setLinkedinToken(it.access_token!!)
                v2LoggedIn = true
                prefilled = null // null (clear) to avoid caching previous user info
                getProfileInfoV2(it.access_token!!) {}
            } else loginError("Login general error")
        }
    }


    private fun getProfileInfoV2(token: String, action: (API_Card) -> Unit) {
        prefilled?.let {
            action(it)
            return
        }

        // The repository returns the profile JSON and the email JSON as a pair of strings, and
        // both are parsed here.
        DataRepository.linkedinGetProfile { (profileS, emailS) ->
            val profile = JSONObject(profileS)
            val email = JSONObject(emailS)

            val id = profile.getStringOrNull("id")
            // Reads a localized name from an object keyed by locale, taking the first key its
            // iterator yields; for example, firstName.localized {"en_US":"Ann"} gives Ann.
            val name = fun(t: String) =
                profile.getJSONObjectOrNull(t)?.getJSONObjectOrNull("localized")
                    ?.let {
                        val locale = it.keys()?.next()
                        if (locale != null) it.getString(locale) else null
                    }

            // If any level of the picture path is missing, picture is null.
            val picture =
                profile.getJSONObjectOrNull("profilePicture")
                    ?.getJSONObjectOrNull("displayImage~")
                    ?.getJSONArrayOrNull("elements")
                    ?.let {
                        // uses the last listed picture url
                        if (it.length() > 0)
                            it.getJSONObject(it.length() - 1)
                                .getJSONArrayOrNull("identifiers")?.getJSONObjectOrNull(0)
                                ?.getStringOrNull("identifier")
                        else null
                    }

            // handle email
            val e = email.getJSONArrayOrNull("elements")
                ?.getJSONObjectOrNull(0)
                ?.getJSONObjectOrNull("handle~")
                ?.getStringOrNull("emailAddress")


            // The profile fetched here has no title, company or website, so those are set to empty
            // strings rather than null.
            prefilled = API_Card(
                firstName = name("firstName"),
                lastName = name("lastName"),
                title = "", companyName = "",
                eMail = e,
                website = "",
                image = picture
            )


            // Same order as the SDK path: the caller's action runs first, then the repository
            // login with the exchanged token.
            action(prefilled!!)
            if (!DataRepository.isLoggedIn()) {
                DataRepository.loginByLinkedin(id!!, token, loginSuccessful)
            } else loginSuccessful()
        }
    }



    /**
     * Only REQUEST_CODE_AUTH results are handled; checks run in order: an error extra, then
     * cancellation, then the code.
     */
    override fun onActivityResult(
        activity: BaseActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode == REQUEST_CODE_AUTH) {
            // An error extra wins even when resultCode is OK, and its text becomes the loginError
            // message.
            if (data?.extras?.getString("error") != null) {
                loginError(data.extras?.getString("error"))
                return
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                loginError("Cancelled")
                return
            }
            // A result that is OK but has no code extra is reported as No permission.
            val code = data?.extras?.getString("code")
            if (code != null) {
                Timber.w("(!) manual exchange - code redirected from inner weview activity")
                gotAuthCode(code)
            } else {
                Timber.e("got NULL code (!)")
                loginError("No permission")
            }
        }
    }

    /**
     * Clears both the SDK session and the v2 flag, so checkIsLoggedIn becomes false, then runs the
     * caller's action.
     */
    override fun logout(action: () -> Unit) {
        Timber.w("called in ${javaClass}")
        LISessionManager.getInstance(App.context).clearSession()
        v2LoggedIn = false
        action.invoke()
    }
}
