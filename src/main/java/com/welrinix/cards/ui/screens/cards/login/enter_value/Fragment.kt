/*
 * Runs a single login screen that switches between four input modes: email, phone, and a
 * confirmation code for each. The ViewModel's uiMode LiveData chooses the mode. Typed input, or
 * the country picker's full number in phone mode when the feature flag is on, goes through
 * continueClicked to the ViewModel. The ViewModel answers through the errorInput, uiMode and
 * codeConfirmed observers. Two fields hold shared state: currentMode decides whether incoming SMS
 * codes are copied into the field, and previousInputString is echoed in the confirmation hint, so
 * continueClicked must run before a confirmation mode appears. Phone mode also opens the Play
 * Services phone-number hint picker, whose result comes back through onActivityResult.
 */
package com.welrinix.cards.ui.screens.cards.login.enter_value

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.login.enter_value.ViewModel.UIMode.*
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.ErrorUtils
import com.welrinix.cards.utils.highlightedText
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import io.reactivex.rxkotlin.plusAssign
import org.jetbrains.anko.sdk27.coroutines.textChangedListener

/**
 * BaseFragment receives the layout, an empty title, the ViewModel class and the first analytics
 * screen; each mode method later replaces that screen name through setScreenNameSpecial.
 */
class Fragment() : BaseFragment<ViewModel>(R.layout.fragment_login_enter, R.string.deprecated_title_empty, viewModelClass = ViewModel::class.java, screenName = Analytics.Screen.EnterLoginEmail) {
    override fun initViews() {
        // The ViewModel gets the fragment arguments first; the country picker starts hidden and is
        // shown only by phone mode when the feature flag is set.
        viewModel.viewReady(arguments)
        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).visible(false)
        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).setAutoDetectedCountry(true)
    }

    override fun initObservers() {
        // The three LiveData streams drive the whole screen: input validity, the current mode, and
        // the result of code confirmation.
        viewModel.errorInput.observe(this, ::observeOnError)
        viewModel.uiMode.observe(this, ::observeOnMode)
        viewModel.codeConfirmed.observe(this, ::observeOnCodeConfirmed)
    }

    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_continue).setOnClickListenerWithLogging {
            continueClicked()
        }
        // The subscription is added to obs so BaseFragment can dispose it. An incoming code fills
        // the field only in phone confirmation mode, and the cursor moves to its end, so a code
        // "123456" leaves the selection at 6.
        obs += DataRepository.smsCodeReceived.subscribe {
            if (currentMode == MODE_ENTER_PHONE_CONFIRMATION_CODE) {
                requireView().findViewById<TextInputEditText>(R.id.content_data).setText(it)
                requireView().findViewById<TextInputEditText>(R.id.content_data).setSelection(it.length)
            }
        }
    }

    /**
     * The value is stored in previousInputString before the ViewModel call, so the later
     * confirmation hint can show exactly what was submitted.
     */
    private fun continueClicked() {
        val login = requireView().findViewById<TextInputEditText>(R.id.content_data).text.toString()

        var fullInput = login

        // With the flag on, the picker's full number replaces the raw field text, because
        // registerCarrierNumberEditText ties the field to the picker and adds the chosen country
        // code.
        if (currentMode == MODE_ENTER_PHONE && App.FEATURE_FLAG_LOGIN_USE_COUNTRY_CODE_SELECTOR_FOR_PHONE_NUMBER) {
            fullInput = requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).fullNumberWithPlus
        }

        previousInputString = fullInput

        viewModel.continueClicked(previousInputString)
    }

    /**
     * This guard keeps the text listener attached at most once. Both confirmation modes and every
     * error call this method, and each extra listener would call contentChanged again on every
     * keystroke.
     */
    private var continious_error_checks = false
    private fun turnOnContiniousChecksIfNeeded() {
        if (continious_error_checks)
            return;

        requireView().findViewById<TextInputEditText>(R.id.content_data).textChangedListener {
            afterTextChanged {
                // Clearing the field disables Continue, and each edit sends the text to
                // contentChanged, which can flip errorInput back to false.
                requireView().findViewById<Button>(R.id.button_continue).isEnabled = it.toString().isNotEmpty()
                viewModel.contentChanged(it.toString())
            }
        }
        continious_error_checks = true
    }

    /**
     * currentMode stays null until the first uiMode emission, so SMS codes arriving before then
     * are ignored.
     */
    private var currentMode: ViewModel.UIMode? = null
    private var previousInputString = ""

    /**
     * Every mode method resets the same set of views, so a switch never leaves labels, input type
     * or visibility from the previous mode; setText("") drops the previous step's value.
     */
    private fun modeEnterEmail() {
        setScreenNameSpecial(Analytics.Screen.EnterLoginEmail)
        requireView().findViewById<TextView>(R.id.hint).text = getString(R.string.auto_enterEmailErrorText)
        requireView().findViewById<TextInputLayout>(R.id.content_field).hint = getString(R.string.auto_emailTitle)
        requireView().findViewById<TextInputEditText>(R.id.content_data).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        requireView().findViewById<TextInputEditText>(R.id.content_data).setText("")
        requireView().findViewById<TextView>(R.id.hint_activation_code).visible(false)
        requireView().findViewById<TextInputLayout>(R.id.content_field).visible(true)
        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).visible(false)
    }

    private fun modeEnterPhone() {
        setScreenNameSpecial(Analytics.Screen.EnterLoginSMS)
        requireView().findViewById<TextView>(R.id.hint).text = getString(R.string.auto_enterPhoneErrorText)
        requireView().findViewById<TextInputLayout>(R.id.content_field).hint = getString(R.string.auto_phoneTitle)
        requireView().findViewById<TextInputEditText>(R.id.content_data).inputType = InputType.TYPE_CLASS_PHONE
        requireView().findViewById<TextInputEditText>(R.id.content_data).setText("")
        requireView().findViewById<TextView>(R.id.hint_activation_code).visible(false)
        // The hint picker opens each time phone mode is entered, before the field is shown.
        askForNumber()
        requireView().findViewById<TextInputLayout>(R.id.content_field).visible(true)

        if (App.FEATURE_FLAG_LOGIN_USE_COUNTRY_CODE_SELECTOR_FOR_PHONE_NUMBER) {
            requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).visible(true)
        }
        // The field is registered even when the picker stays hidden.
        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).registerCarrierNumberEditText(requireView().findViewById<TextInputEditText>(R.id.content_data))
    }

    private fun modeEnterEmailConfirmation() {
        setScreenNameSpecial(Analytics.Screen.EnterEmailCode)
        // From the code step on, the Continue button follows whether the field is empty.
        turnOnContiniousChecksIfNeeded()
        requireView().findViewById<TextView>(R.id.hint).text = getString(R.string.auto_activationCodeTitle)
        requireView().findViewById<TextInputLayout>(R.id.content_field).hint = getString(R.string.auto_activationCodeTitle)
        requireView().findViewById<TextInputEditText>(R.id.content_data).inputType = InputType.TYPE_CLASS_NUMBER
        requireView().findViewById<TextInputEditText>(R.id.content_data).setText("")
        requireView().findViewById<TextView>(R.id.hint_activation_code).visible(true)
        // The submitted email or phone is placed into the hint string and drawn in the accent
        // colour.
        requireView().findViewById<TextView>(R.id.hint_activation_code).text = highlightedText(getString(R.string.auto_enterActivationCodeHint, previousInputString), previousInputString, resources.getColor(R.color.RD_accent))
        requireView().findViewById<TextInputLayout>(R.id.content_field).visible(true)
        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).visible(false)

    }

    private fun modeEnterPhoneConfirmation() {

        setScreenNameSpecial(Analytics.Screen.EnterSMSCode)
        // The SMS Retriever starts before the view is set up for code entry.
        startSMSReceiver()
        turnOnContiniousChecksIfNeeded()
        requireView().findViewById<TextView>(R.id.hint).text = getString(R.string.auto_activationCodeTitle)
        requireView().findViewById<TextInputLayout>(R.id.content_field).hint = getString(R.string.auto_activationCodeTitle)
        requireView().findViewById<TextInputEditText>(R.id.content_data).inputType = InputType.TYPE_CLASS_NUMBER
        requireView().findViewById<TextInputEditText>(R.id.content_data).setText("")
        requireView().findViewById<TextView>(R.id.hint_activation_code).visible(true)
        requireView().findViewById<TextView>(R.id.hint_activation_code).text = highlightedText(getString(R.string.auto_enterActivationCodeHint, previousInputString), previousInputString, resources.getColor(R.color.RD_accent))
        requireView().findViewById<TextInputLayout>(R.id.content_field).visible(true)
        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).visible(false)
    }

    /**
     * currentMode is set before dispatch, so the SMS subscription and continueClicked already see
     * the new mode.
     */
    private fun observeOnMode(mode: ViewModel.UIMode) {
        currentMode = mode
        when(mode) {
            MODE_ENTER_EMAIL -> modeEnterEmail()
            MODE_ENTER_PHONE -> modeEnterPhone()
            MODE_ENTER_EMAIL_CONFIRMATION_CODE -> modeEnterEmailConfirmation()
            MODE_ENTER_PHONE_CONFIRMATION_CODE -> modeEnterPhoneConfirmation()
        }
    }

    private fun observeOnError(errorInput: Boolean) {
        if (errorInput) {
            // Only MODE_ENTER_EMAIL gets the email error text; every other mode, including both
            // code modes, shows the phone error text.
            val errorText = if (viewModel.uiMode.value == MODE_ENTER_EMAIL) {
                R.string.auto_enterValidEmailError
            } else {
                R.string.auto_enterValidPhoneError
            }
            // The first error switches on continuous checks, so later edits re-validate and can
            // clear the error.
            turnOnContiniousChecksIfNeeded()
            requireView().findViewById<TextInputLayout>(R.id.content_field).error = getString(errorText)
            requireView().findViewById<Button>(R.id.button_continue).isEnabled = false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.content_field).error = null
            requireView().findViewById<Button>(R.id.button_continue).isEnabled = true
        }
    }

    private fun observeOnCodeConfirmed(request: Request<ViewModel.LoginResult>) {
        // Missing data counts as not confirmed.
        val activationCodeConfirmed = request.data?.codeConfirmed ?: false
        val hasCards = request.data?.hasCards ?: false

        // The success toast needs both a DONE state and a confirmed code; a 404 error is shown as
        // an incorrect confirmation code.
        val success = if (request.state == RequestState.DONE && activationCodeConfirmed) {
            R.string.deprecated_toast_login_successfull
        } else null

        val error = if (ErrorUtils.is404(request.error)) {
            R.string.auto_incorrectConfirmationCodeAppError
        } else null

        observeOnUiState(request, doneAction = {
            if (activationCodeConfirmed) {
                // The just-logged-in flag is set before navigating. The back stack is then popped
                // to navigation_in_graph, and because inclusive is false that destination stays.
                DataRepository.navigationRuleIsJustLoggedIn = true
                nav.popBackStack(R.id.navigation_in_graph, false)

            }
        }, gracefulDoneMessage = success, customErrorMessage = error)
    }

    override fun onResume() {
        // The action bar is occupied and then released before the base onResume runs.
        activity.occupyActionBar(false)
        activity.releaseActionBar()
        super.onResume()
    }

    // Request code of the phone number hint picker
    private val RESOLVE_HINT = 101
    /**
     * A client with the Credentials API is built and connected, then a hint request for phone
     * identifiers yields a picker intent. The intent is launched with RESOLVE_HINT so its result
     * reaches onActivityResult.
     */
    private fun askForNumber() {
        val mApiClient = GoogleApiClient.Builder(context!!)
            .addApi(Auth.CREDENTIALS_API)
            .build()
        mApiClient.connect()

        val hintRequest = HintRequest.Builder()
            .setPhoneNumberIdentifierSupported(true)
            .build()
        val intent = Auth.CredentialsApi.getHintPickerIntent(
            mApiClient, hintRequest
        )
        startIntentSenderForResult(
            intent.intentSender,
            RESOLVE_HINT, null, 0, 0, 0, null
        )
        mApiClient.disconnect()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only a RESOLVE_HINT result that is RESULT_OK and has data is handled, so a cancelled
            // picker leaves the input unchanged. The credential id carries the chosen phone
            // number.
            RESOLVE_HINT -> if (resultCode == Activity.RESULT_OK && data != null) {
                val credential: Credential =
                    data.getParcelableExtra(Credential.EXTRA_KEY)!!
                val phoneNumber: String = credential.id

                if (App.FEATURE_FLAG_LOGIN_USE_COUNTRY_CODE_SELECTOR_FOR_PHONE_NUMBER) {
                    requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).setFullNumber(phoneNumber)
                    // After the full number is set, a number starting with "+7" also has the
                    // picker select "RU".
                    if(phoneNumber.startsWith("+7")) {
                        requireView().findViewById<CountryCodePicker>(R.id.content_input_phone).setCountryForNameCode("RU")
                    }
                }
                else {
                    // Without the picker, the raw number goes straight into the text field.
                    requireView().findViewById<TextInputEditText>(R.id.content_data).setText(credential.id)
                }
            }
        }
    }

    /**
     * An SMS Retriever task is started through the Play Services client for this context.
     */
    private fun startSMSReceiver() {
        val client = SmsRetriever.getClient(context!!)

        val task = client.startSmsRetriever()
        task.addOnSuccessListener {

        }
        task.addOnFailureListener {

        }
    }

}
