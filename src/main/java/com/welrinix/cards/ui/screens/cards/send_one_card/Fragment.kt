/*
 * Runs a screen where the user enters a contact's name and a phone number or email, then opens an
 * SMS or mail app with a message that shares their card. initViews focuses the name field and
 * passes the fragment arguments to viewReady on the view model. The send button asks the view
 * model's clickSend whether to go on. The message is then built from a string template and the
 * configured connection link. Observers on the view model's uiMode, error and connection streams
 * reconfigure the contact field, show validation messages, and close the screen once sending
 * finishes.
 */
package com.welrinix.cards.ui.screens.cards.send_one_card

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.base.showKB
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.send_one_card.ViewModel.UIMode.VIA_EMAIL
import com.welrinix.cards.ui.screens.cards.send_one_card.ViewModel.UIMode.VIA_PHONE
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import io.reactivex.Observable
import io.reactivex.rxkotlin.plusAssign

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_send_one_card.*
import kotlinx.android.synthetic.main.fragment_send_one_card.view.*

import org.jetbrains.anko.sdk27.coroutines.textChangedListener

class Fragment :
        BaseFragment<ViewModel>(
                layoutId = R.layout.fragment_send_one_card,
                titleId = R.string.auto_sendAction,
                viewModelClass = ViewModel::class.java,
        ) {

    override fun initViews() {
        name.inputType =
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS
        name.requestFocus()

        // The keyboard is shown 300 ms after the focus request; the timer's disposable is added to
        // obsTimer.
        obsTimer += Observable.timer(300, TimeUnit.MILLISECONDS).subscribe { activity!!.showKB() }

        // The arguments bundle is passed as is, so it may be null.
        viewModel.viewReady(arguments)
    }

    /**
     * Holds the last mode delivered to observeOnUIMode; sendUserToMessagingApp reads
     * viewModel.uiMode.value instead.
     */
    private var uiMode: ViewModel.UIMode? = null

    override fun initActions() {
        button_send.setOnClickListenerWithLogging {
            // On the right-hand side, name still means the field property; the new local string
            // shadows it only after this line.
            val name = name.text.toString()

            val phoneEmail = contact_info.text.toString()

            // The messaging app is opened only when clickSend returns true.
            if (viewModel.clickSend(name, phoneEmail)) {
                sendUserToMessagingApp(name, phoneEmail)
            }
        }
    }

    private fun sendUserToMessagingApp(contactName: String, contactInfo: String) {
        var messageContent =
                resources.getString(R.string.auto_shareMyCardTemplateText)
        // If the card or its token is null, the text "<null token>" goes into the link; if the
        // config or its template is null, the whole link becomes "<null link>".
        val sharedLink =
                DataRepository.currentConfig?.connectionUrlTemplate?.replace(
                        "{token}",
                        viewModel.getCard()?.connectionToken ?: "<null token>",
                ) ?: "<null link>"
        messageContent = messageContent.replace("{link}", sharedLink)

        // When the mode is still null, the else branch does nothing and no app opens.
        when (viewModel.uiMode.value) {
            VIA_PHONE -> {
                // The number goes both in the smsto: URI and in the "address" extra, alongside
                // "sms_body", so SMS apps that read either form get it.
                val uri = Uri.parse("smsto:$contactInfo")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.putExtra("address", contactInfo)
                intent.putExtra("sms_body", messageContent)
                // If no installed app resolves the intent, nothing starts and the user gets no
                // feedback.
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(intent)
                }
            }
            VIA_EMAIL -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                // A bare mailto: URI limits ACTION_SENDTO to email apps; the recipient goes in
                // EXTRA_EMAIL as a one-element array.
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(contactInfo))
                intent.putExtra(Intent.EXTRA_TEXT, messageContent)
                if (intent.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(intent)
                }
            }
            else -> {}
        }
    }

    override fun initObservers() {
        viewModel.error.observe(this, this::observeOnError)
        viewModel.connection.observe(this, this::observeOnConnection)
        viewModel.uiMode.observe(this, this::observeOnUIMode)
    }

    private fun updateButtonTitle() {
    }

    private fun observeOnUIMode(it: ViewModel.UIMode) {
        uiMode = it

        when (it) {
            VIA_EMAIL -> {
                setScreenNameSpecial(Analytics.Screen.ShareCardMail)
                lay_contact_info.hint = getString(R.string.auto_emailTitle)
                contact_info.inputType =
                        InputType.TYPE_CLASS_TEXT or
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            VIA_PHONE -> {
                setScreenNameSpecial(Analytics.Screen.ShareCardSMS)
                lay_contact_info.hint = getString(R.string.auto_phoneNumberTitle)
                contact_info.inputType = InputType.TYPE_CLASS_PHONE
            }
        }
    }

    // Hash codes of the fields that already re-validate on text change
    private val textWatchersAdded = hashSetOf<Int>()

    /**
     * One error id goes to both handlers, so a nonzero id attaches re-validation watchers to both
     * the name and contact fields.
     */
    private fun observeOnError(it: Int) {
        observeOnErrorName(it)
        observeOnErrorPhoneOrEmail(it)
    }

    private fun observeOnErrorPhoneOrEmail(res: Int) {
        processError(contact_info, res,) {
            viewModel.testPhoneEmail(it)
        }
    }

    private fun observeOnErrorName(res: Int) {
        processError(name, res,) {
            viewModel.testName(it)
        }
    }

    private fun processError(
            of: TextView,
            res: Int,
            block: (String) -> Unit
    ) {
        // An id of 0 clears the shared error text. Any other id shows its string, and on the first
        // error for a view it adds an afterTextChanged listener feeding the new text to block. The
        // hash set stops repeated errors from stacking up duplicate listeners.
        if (res == 0) {
            error.text = ""
        } else {
            error.text = getString(res)
            if (!textWatchersAdded.contains(of.hashCode())) {
                of.textChangedListener {
                    afterTextChanged { text ->
                        block(text.toString())
                    }
                }
                textWatchersAdded += of.hashCode()
            }
        }
    }

    private fun observeOnConnection(r: Request<API_Connection>) {
        // doneAction runs when the request completes. The snackbar is anchored to the activity's
        // activity_root layout rather than this fragment's view, and close() follows.
        observeOnUiState(r, doneAction = {
            Snackbar.make(
                activity!!.findViewById<FrameLayout>(R.id.activity_root),
                R.string.auto_yourCardSentNotificationText,
                Snackbar.LENGTH_SHORT
            ).show()
            close()
        })
    }

    private fun selectVariant() {}

    /**
     * name resolves to the synthetic child of lay_name each time it is read.
     */
    private val name: TextInputEditText get() = lay_name.name
}
