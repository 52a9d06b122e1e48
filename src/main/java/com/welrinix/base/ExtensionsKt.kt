/*
 * Collects Kotlin extension helpers used across the app: JSON lookups that return null instead of
 * throwing, view show/hide animations, bitmap rotation, text validation and search filtering, form
 * error handling, and conversion of API connections into device contacts. The visibility helpers
 * all go through visible, so GONE and VISIBLE are set in one place. The contact helpers feed both
 * an API_Connection and a ContactData into one private syncHash, so the two can be compared by the
 * strings they produce. The form validators follow the Validation shape: they return null when the
 * text passes and an error message when it fails.
 */
package com.welrinix.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.transition.Transition
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.social.LinkedinNetwork
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.positionAtCompany
import com.tomash.androidcontacts.contactgetter.entity.Address
import com.tomash.androidcontacts.contactgetter.entity.ContactData
import com.tomash.androidcontacts.contactgetter.entity.Email
import com.tomash.androidcontacts.contactgetter.entity.Organization
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber
import com.tomash.androidcontacts.contactgetter.main.ContactDataFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * A missing key yields null through the has check, and a JSONException thrown by the getter, such
 * as a value of the wrong type, is also turned into null.
 */
fun JSONObject.getStringOrNull(key: String): String? = try {
        if (this.has(key))
                this.getString(key)
        else 
                null
} catch (e: JSONException) { null }

fun JSONObject.getJSONObjectOrNull(key: String): JSONObject? = try {
        if (this.has(key))
                this.getJSONObject(key)
        else 
                null
} catch (e: JSONException) { null }

/**
 * Out-of-range indices at or above the length give null. The type test is strict: only an actual
 * String or JSONObject element is returned, and any other element gives null.
 */
fun JSONArray.getJSONObjectOrNull(idx: Int): JSONObject? {
        return if (idx >= this.length())
                null
        else {
                val value = this[idx]
                if (value is JSONObject) value else null
        }
}

fun JSONArray.getStringOrNull(idx: Int): String? {
        return if (idx >= this.length())
                null
        else {
                val value = this[idx]
                if (value is String) value else null
        }
}

fun JSONObject.getJSONArrayOrNull(key: String): JSONArray? = try {
        if (this.has(key))
                this.getJSONArray(key)
        else 
                null
} catch (e: JSONException) { null }

/**
 * Reads the default display's metrics into a fresh DisplayMetrics and returns its width and height
 * in pixels as a Point.
 */
fun AppCompatActivity.screenSize(): Point {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay
                .getMetrics(displayMetrics)

        return Point(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
        )
}

/**
 * Sets up shared element transition animations for current activity
 * Both enter and exit endings may be specified via [enterEndAction] and [exitEndAction] callbacks
 * @param accelerate boolean flag defining whether entering/exiting transition animations should
 * use Acceleration curves or Deceleration
 * @param duration transition duration in millis, 350 as default
 */
fun AppCompatActivity.setupSharedTransitionAnimations(
    accelerate: Boolean,
    enterEndAction: () -> Unit = {},
    exitEndAction: () -> Unit = {},
    duration: Long = 350L
) {
    // Each transition that exists gets the same duration and its own new interpolator instance. A
    // null transition is skipped here and by the listener calls below.
    listOf(
            window.sharedElementEnterTransition,
            window.sharedElementExitTransition
    )
            .filterNotNull()
            .forEach {
                    it.duration = duration
                    it.interpolator = if (accelerate) AccelerateInterpolator() else DecelerateInterpolator()
            }

    // Runs enterEndAction when the enter transition ends
    window.sharedElementEnterTransition?.addListener(object : Transition.TransitionListener {
        // Listeners are added on every call, so calling this twice on the same window runs each
        // end action twice.
        override fun onTransitionEnd(transition: Transition) {
                enterEndAction()
        }

        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) {}
    })

    // Runs exitEndAction when the exit transition ends
    window.sharedElementExitTransition?.addListener(object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
                exitEndAction()
        }

        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
        override fun onTransitionStart(transition: Transition) {}
    })

}

/**
 * False maps to GONE, not INVISIBLE, so the view gives up its layout space.
 */
fun View.visible(set: Boolean) {
        visibility = if (set) View.VISIBLE else View.GONE
}

/**
 * The fade runs only from VISIBLE. Otherwise endAction runs at once, so callers always get their
 * callback. With gone = false the view stays VISIBLE at alpha 0 and still takes touches and space.
 */
fun View.hideAnimated(
        duration: Long = HIDE_DURATION,
        gone: Boolean = true,
        endAction: () -> Unit = {}
) {
        if (visibility != View.VISIBLE) {
                endAction()
                return
        }

        animate()
        .alpha(0f)
        .setDuration(duration)
        .withEndAction {
                if (gone) visible(false)
                endAction()
        }.start()
}

/**
 * visible(true) runs as the animation starts. Alpha is not reset first, so a view already at alpha
 * 1 just waits out the duration before endAction runs.
 */
fun View.showAnimated(
        endAction: () -> Unit = {},
        duration: Long = HIDE_DURATION
) {
        animate()
        .alpha(1f)
        .setDuration(duration)
        .withStartAction {
                visible(true)
        }
        .withEndAction {
                endAction()
        }.start()
}

/**
 * The pivot sits on the top edge at pivotX, so the view shrinks to half size toward that point
 * while fading. The default duration is 500 / 2 = 250 ms.
 */
fun View.hideAnimatedWithZoom(
        duration: Long = HIDE_DURATION/2,
        pivotX: Float = 0f
) {
        this.pivotX = pivotX
        this.pivotY = 0f
        this.animate()
        .alpha(0f)
        .scaleX(0.5f)
        .scaleY(0.5f)
        .setDuration(duration)
        .setInterpolator(AccelerateDecelerateInterpolator())
        .withEndAction { visible(false) }
        .start()
}

/**
 * Restores alpha and scale to 1, the inverse of hideAnimatedWithZoom. The view is made visible
 * before animating, so it shows even when the start action is delayed.
 */
fun View.showAnimatedWithZoom(
        duration: Long = HIDE_DURATION/2,
        pivotX: Float = 0f
) {
        this.pivotX = pivotX
        this.pivotY = 0f
        visible(true)
        this.animate()
        .alpha(1f)
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(duration)
        .setInterpolator(AccelerateDecelerateInterpolator())
        .withStartAction { visible(true) }
        .withEndAction {  }
        .start()
}

/**
 * The empty check comes first, so "" is rejected before the platform pattern runs. The other
 * validators below follow the same rule.
 */
fun String.isValidEmail()
        = isNotEmpty() && (Patterns.EMAIL_ADDRESS.matcher(this).matches())

fun String.isValidPhone()
        = isNotEmpty() && (Patterns.PHONE.matcher(this).matches())

fun String.isValidUrl()
        = isNotEmpty() && (Patterns.WEB_URL.matcher(this).matches())

/**
 * Matches absolute paths, which must start with "/" and contain the app package name somewhere in
 * them.
 */
fun String.isSmthLikeLocalFilePath() = isNotEmpty() && startsWith("/") && contains("com.welrinix.cards")
fun String.isLikeVCard() = isNotEmpty() && (startsWith("BEGIN:VCARD") && this.contains("END:VCARD"))

fun String.isOAuth2RedirectLink() = this.startsWith(LinkedinNetwork.V2_REDIRECT_URI)


/**
 * The receiver must really be a MutableLiveData. Otherwise the cast throws ClassCastException.
 */
fun <T> LiveData<T>.mutableSet(value: T) {
        (this as MutableLiveData<T>).value = value
}

/**
 * Every observer the owner has on this LiveData is removed first, including ones added elsewhere,
 * so repeated calls leave exactly one. Null values are skipped and never reach the lambda.
 */
fun <T> LiveData<T>.observe(owner: LifecycleOwner, observer: (T) -> Unit) {
        removeObservers(owner)

        observe(owner, Observer {
        it?.also(observer)
        })
}

/**
 * Null or empty text hides this view and every view in otherViews with GONE. Otherwise all of them
 * are shown and the text is set.
 */
fun TextView.setOrHide(value: String?, vararg otherViews: View) {
        if (value.isNullOrEmpty()) {
                visible(false)
                otherViews.forEach { it.visible(false) }
        }
        else {
                visible(true)
                otherViews.forEach { it.visible(true) }
                text = value
        }
}

/**
 * INVISIBLE keeps the view's space in the layout, unlike setOrHide.
 */
fun TextView.setOrInvisible(value: String?) {
        if (value.isNullOrEmpty())
                visibility = View.INVISIBLE
        else {
                visibility = View.VISIBLE
                text = value
        }
}

/**
 * Center coordinates as floats. For example, a 101-pixel-wide bitmap gives cx = 50.5.
 */
inline val Bitmap.cx get() = width / 2f
inline val Bitmap.cy get() = height / 2f

/**
 * CLEAR mode wipes every pixel to fully transparent instead of painting transparent over the
 * existing content.
 */
fun Canvas.clear() {
        drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}

/**
 * The output swaps width and height. With rotate(-90), a source pixel (x, y) drawn at (x - w, y)
 * lands at (y, w - x), which stays inside the h by w output.
 */
fun Bitmap.rotateCW270(): Bitmap {
        val rotated = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
        Canvas(rotated).apply {
        rotate(-90f)
        drawBitmap(this@rotateCW270, -this@rotateCW270.width.toFloat(), 0f, null)
        }

        return rotated
}

/**
 * With rotate(90), a source pixel (x, y) drawn at (x, y - h) lands at (h - y, x), which fills the
 * h by w output.
 */
fun Bitmap.rotateCW90(): Bitmap {
        val rotated = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
        Canvas(rotated).apply {
        rotate(90f)
        drawBitmap(this@rotateCW90, 0f, -this@rotateCW90.height.toFloat(), null)
        }
        return rotated
}

/**
 * Inside apply, width and height resolve to the Canvas's size, which equals the source's size
 * here. A pixel (x, y) drawn at (x - w, y - h) and rotated 180 lands at (w - x, h - y).
 */
fun Bitmap.rotate180(): Bitmap {
        val rotated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(rotated).apply {
        rotate(180f)
        drawBitmap(this@rotate180, -width.toFloat(), -height.toFloat(), null)
        }

        return rotated
}

// Filters string by query - passes when the query words appear in the same order,
// each one at the start of a word of this string (case-insensitive regex match)
fun String?.filterPass(_query: String): Boolean {
        // A null or empty string never passes, while an empty query always passes. The query is
        // trimmed only after that check.
        if (isNullOrEmpty())
                return false
        if (_query.isEmpty())
                return true

        val query = _query.trim()
        // The leading space lets the first query word match at the very start of this string,
        // because each word must follow whitespace.
        val text = " $this"

        // Splitting on non-word runs also strips punctuation, so the remaining words need no regex
        // escaping.
        val words = query.split(Regex("\\W+"))
        if (words.isEmpty())
                return false

        // Example: query "jo sm" builds \X*\s+jo\X*\s+sm\X*. This matches " John Smith", because
        // "jo" follows a space and "sm" follows a later space. "Mr Johnson" fails for "hn", since
        // "hn" never starts a word.
        return with(
                StringBuilder("\\X*")
        ) {
                append("\\s+")

                words.forEachIndexed { idx, text ->
                        if (idx != 0) {
                        append("\\X*\\s+")
                        }

                        append(text)
                }

                append("\\X*")
                text.matches(
                Regex(
                toString(),
                RegexOption.IGNORE_CASE
                ))
        }
}

/**
 * Produces a bracketed, comma-separated list with no spaces. For example, listOf(1, 2) becomes
 * "[1,2]".
 */
fun List<*>.joinAPICall(): String =
        joinToString(",", "[", "]")

fun API_Card.positionAtCompany(): String =
        positionAtCompany(title, companyName)

/**
 * Falls back step by step: title and company together, then whichever one of them is present, then
 * name().
 */
fun API_Card.positionAtCompanyOrName(): String {
        val t = title.isNullOrEmpty()
        val c = companyName.isNullOrEmpty()
        return when {
                (!t && !c) -> positionAtCompany(title, companyName)
                (t && !c ) -> companyName!!
                (!t && c) -> title!!
                else -> name()
        }
}

/**
 * A missing InputMethodManager makes this a no-op, and the same holds for showKB.
 */
fun Context.hideKB() {
        with (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?) {
        this?.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
        }
}

fun Context.showKB() {
        with(getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?) {
        this?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
}

fun androidx.swiperefreshlayout.widget.SwipeRefreshLayout.customize() {
        setColorSchemeResources(R.color.RD_accent)
}

/**
 * The user sees only a generic localized toast, while the detailed message goes to the error log.
 */
fun Context.devError(s: String) {
        Timber.e(s)
        Toast.makeText(this, R.string.deprecated_general_error_see_logs, Toast.LENGTH_SHORT).show()
}

private fun String.onlyDigits() = replace(Regex("[^0-9]"), "")

/**
 * The hash source joins the fields into one string and hashes it with String.hashCode, so the
 * result is a decimal 32-bit value that can be negative and can collide.
 */
private fun syncHash(
        name: String,
        email: String,
        phones: List<PhoneNumber>,
        address: String,
        note: String,
        organization: Organization,
        website: String,
        image: String,
        _log: Boolean = false
        ): String {
                // Each phone is reduced to its digits plus its label, and the list is sorted.
                // Phone order and formatting therefore do not change the hash: "+1 (555) 010" and
                // "1555010" hash alike for the same label.
                val hashSrc = (
                name + email +
                phones.map { "${it.mainData.onlyDigits()}.${it.labelName}"  }.sorted() +
                address + "note" +
                organization.name + '.' + organization.title +
                website + ""
                )

                if (_log)
                        Timber.d("BEFORE_HASH: $hashSrc")

                return hashSrc.hashCode().toString()
}

/**
 * Fields are assigned only when the contact has them, so absent values keep the empty factory
 * defaults. The organization is always set, even when both of its parts are null.
 */
fun API_Connection.toContact(): ContactData =
        ContactDataFactory.createEmpty().apply {
                accountName = Sync.ACCOUNT_NAME
                accountType = Sync.ACCOUNT_TYPE

                contact?.also { contact ->
                compositeName      = contact.name() ?: ""

                if (contact.eMail != null)
                        emailList  = listOf(Email(contact.eMail, null))
                if (contact.phones.isNotEmpty())
                        phoneList  = contact.phones.map { PhoneNumber(it.number, it.type) }

                if (contact.postalAddress != null)
                        addressesList = listOf(Address(contact.postalAddress.toString(), null))
                if (contact.description != null)
                        note = contact.description

                organization       = Organization(contact.companyName, contact.title)

                if (contact.website != null)
                        websitesList = listOf(contact.website)

                if (contact.image != null)
                        photoUri = Uri.parse(Images.getUrl(contact.image))
                }
}

/**
 * Missing contact fields become empty strings, so a connection with no contact still hashes to a
 * stable value. Logging of the hash source is turned on.
 */
fun API_Connection.syncHash(): String {
        val s = syncHash(
                contact?.name() ?: "",
                contact?.eMail  ?: "",
                contact?.phones?.map { PhoneNumber(it.number, it.type) } ?: listOf(),
                contact?.postalAddress?.toString() ?: "",
                description ?: "",
                Organization(contact?.companyName ?: "", contact?.title ?: ""),
                contact?.website ?: "",
                Images.getUrl(contact?.image) ?: "",
                true
        )

        // result is discarded; the converted contact is hashed as well
        toContact().syncHash(true)

        return s
}

/**
 * Only the first email, address and website are hashed. That matches toContact, which writes at
 * most one of each.
 */
fun ContactData.syncHash(_log: Boolean = false): String {
         return syncHash(
                compositeName ?: "",
                emailList?.firstOrNull()?.mainData ?: "",
                phoneList,
                addressesList?.firstOrNull()?.mainData ?: "",
                note ?: "",
                organization,
                websitesList?.firstOrNull() ?: "",
                photoUri.toString()
         )
}

/**
 * The original hint is kept in tag and reused as the field label in the error text. An existing
 * error makes the call return early, so a field already in error keeps its tag and gets no second
 * watcher.
 */
fun TextInputLayout.addShouldNotBeEmptyListener() {
        val setErrorMessage = {
                hint  = "${tag}: ${App.context.getString(R.string.deprecated_error_should_not_be_empty)}"
                error = hint
        }

        val clearError = {
                hint  = tag?.toString()
                error = null
        }

        if (error != null)
                return

        tag   = hint
        // The error is shown at once, before the user types, whatever the current text is.
        setErrorMessage()

        editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                if (editText?.text.isNullOrEmpty())
                        setErrorMessage()
                else
                        clearError()
                }
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, cnt: Int, p2: Int, p3: Int) {}
        })
}

/**
 * after runs on the main thread once ms milliseconds pass. Disposing the returned Disposable
 * before then cancels it.
 */
fun Any.delayed(ms: Long, after: () -> Unit): Disposable =
        Observable.timer(ms, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe { after.invoke() }

/**
 * Returns the localized message for empty text and null otherwise, so it fits the Validation
 * shape.
 */
fun errorNotEmpty(text: String): String? =
        if (text.isEmpty())
                App.context.resources.getString(R.string.deprecated_error_should_not_be_empty)
        else
                null

/**
 * Empty text fails the platform pattern, so it also gets "Invalid email".
 */
fun errorNotValidEmail(text: String): String? =
        if (!Patterns.EMAIL_ADDRESS.matcher(text).matches())
                "Invalid email"
        else
                null

fun errorNotValidPhone(text: String): String? =
        if (!Patterns.PHONE.matcher(text).matches())
                "Invalid phone number"
        else
                null

typealias Error = String
/**
 * A Validation returns null when the text passes and an error message when it fails.
 */
typealias Validation = (text: String) -> Error?
fun TextInputEditText.check(checks: List<Validation>): Boolean {
        // Expects the field's grandparent to be the TextInputLayout. Any other hierarchy makes the
        // cast throw.
        val layout = parent.parent as TextInputLayout

        fun setErrorMessage(message: String) { layout.error = message }

        fun clearError() { layout.error = null }

        // Checks run in list order and stop at the first failure, so only that message is shown.
        fun checkAll(text: String): Boolean {
                checks.forEach {
                        val error = it(text)
                        if (error != null) {
                                setErrorMessage(error)
                                return false
                        }
                }
                return true
        }

        // Each failing call adds one more watcher. While the user types, a watcher swaps in the
        // new first error, and clears the error only once every check passes.
        if (!checkAll(text.toString())) {
                addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(text: Editable?) {
                                if (checkAll(text.toString())) clearError()
                        }
                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                })
                return false
        } else {
                clearError()
                return true
        }
}

/**
 * The default fade time in milliseconds. The zoom helpers use half of it.
 */
private const val HIDE_DURATION: Long = 500
