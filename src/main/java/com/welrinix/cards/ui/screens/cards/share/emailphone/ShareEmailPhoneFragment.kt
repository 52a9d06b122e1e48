/*
 * Lets the user send the card currently being shared to one email address or phone number, then
 * offers to save the resulting connection under a name. The mode comes from a boolean fragment
 * argument. Button clicks validate the input and call the view model. Three observed requests (new
 * connection, saved contact, deleted connection) move the screen from the entry layout to the done
 * layout and finally close it. While a request runs, a progress view replaces its button, and the
 * button comes back on error.
 */
package com.welrinix.cards.ui.screens.cards.share.emailphone

import android.widget.FrameLayout

import androidx.core.os.bundleOf

import com.welrinix.base.BaseFragment
import com.welrinix.base.check
import com.welrinix.base.errorNotEmpty
import com.welrinix.base.errorNotValidEmail
import com.welrinix.base.errorNotValidPhone
import com.welrinix.base.hideAnimated
import com.welrinix.base.observe
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.views.snackbar.MySnackbar
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import kotlinx.android.synthetic.main.fragment_share_email.*

import org.jetbrains.anko.setTextResource

class ShareEmailPhoneFragment : BaseFragment<ViewModel>(
  R.layout.fragment_share_email,
  viewModelClass = ViewModel::class.java,
  separateViewModelsFromActivity = true
) {

  /**
   * Read once when the fragment is constructed; the !! throws if no sharing card has been set in
   * DataRepository, so that card must be chosen before newInstance is called.
   */
  private val card = DataRepository.currentSharingCard!!

  fun getByEmail(): Boolean {
    // A missing arguments bundle or key yields false, which selects phone mode.
    return arguments?.getBoolean(EXTRA_BY_EMAIL) ?: false
  }

  override fun initViews() {

    first_label.setTextResource(
      if (getByEmail()) {
        R.string.auto_emailYourCardTitle
      } else {
        R.string.auto_textYourCardTitle
      }
    )

    done_layout.visible(false)
    enter_layout.visible(true)
    setupFields()
  }

  private fun setupFields() {
    name.setCleanEnabled()
    name.setHintAndType(getString(R.string.auto_nameOptionalPlaceholder), EditableField.Type.EVERY_UPPERCASE)

    emailphone.setCleanEnabled()
    if (getByEmail()) {
      emailphone.setHintAndType(getString(R.string.auto_emailTitle), EditableField.Type.EMAIL)
    } else {
      emailphone.setHintAndType(getString(R.string.auto_phoneTitle), EditableField.Type.PHONE)
    }

    note.setMultiline(3)
    note.setCleanEnabled()
    note.setHintAndType(
      getString(R.string.auto_notesOptionalPlaceholder), EditableField.Type.MULTILINE,
      true
    )
  }

  override fun initActions() {
    button_send.setOnClickListenerWithLogging {
      if (getByEmail()) {
        // The request is sent only when check returns true for the empty and email validators, so
        // the !! on the text below relies on this check.
        if (emailphone.getField().check(listOf(::errorNotEmpty, ::errorNotValidEmail))) {
          Analytics.logEventFirebase(Analytics.FirebaseEventName.share_card_mail_send_action)
          viewModel.exchangeEmail(card.id, emailphone.text!!, note.text)
          // Progress stays visible until observeOnNewConnection receives ERROR or DONE.
          showSendProgress()
          activity.hideKeyboard()
        }
      } else {
        if (emailphone.getField().check(listOf(::errorNotEmpty, ::errorNotValidPhone))) {
          Analytics.logEventFirebase(Analytics.FirebaseEventName.share_card_sms_send_action)
          viewModel.exchangePhone(card.id, emailphone.text!!, note.text)
          showSendProgress()
          activity.hideKeyboard()
        }
      }
    }
    button_skip.setOnClickListenerWithLogging {
      Analytics.logEventFirebase(Analytics.FirebaseEventName.share_card_skip_create_contact_action)
      // Closing waits for the delete request to report DONE; any other state leaves the done
      // layout on screen.
      deleteAndClose()
    }
    button_save.setOnClickListenerWithLogging {
      Analytics.logEventFirebase(Analytics.FirebaseEventName.share_card_create_contact_action)
      save()
    }
  }

  private fun save() {
    val name = name.text.toString()
    // An empty name skips the update request and closes at once, still showing the saved
    // notification.
    if (name.isEmpty()) {
      closeAndShowConnected()
    } else {
      viewModel.updateConnectionName(name)
      showSaveProgress()
    }
  }

  private fun deleteAndClose() {
    viewModel.deleteConnection()
  }

  override fun initObservers() {
    viewModel.newConnection.observe(this, ::observeOnNewConnection)
    viewModel.savedContact.observe(this, ::observeOnSavedContact)
    viewModel.deletedConnection.observe(this, ::observeOnDeletedConnection)
  }

  private fun observeOnDeletedConnection(data: Request<Unit>) {
    if (data.state == RequestState.DONE) {
      close()
    }
  }

  private fun observeOnSavedContact(data: Request<API_Card>) {
    // On error the save button returns so the user can retry; DONE closes the screen instead.
    if (data.state == RequestState.ERROR) {
      hideSaveProgress()
    }
    if (data.state == RequestState.DONE) {
      closeAndShowConnected()
    }
  }

  private fun closeAndShowConnected() {
    close()
    // The snackbar is attached to the activity's root view, so it is shown even though the
    // fragment has just been closed.
    MySnackbar.make(activity.findViewById<FrameLayout>(R.id.activity_root), R.string.auto_contactSavedNotification)
      .show()
  }

  private fun showSendProgress() {
    button_send.visible(false)
    progress_send.visible(true)
  }

  private fun hideSendProgress() {
    button_send.visible(true)
    progress_send.visible(false)
  }

  private fun showSaveProgress() {
    button_save.visible(false)
    progress_save.visible(true)
  }

  private fun hideSaveProgress() {
    button_save.visible(true)
    progress_save.visible(false)
  }

  fun observeOnNewConnection(data: Request<API_Connection>) {
    // Restores the send button on error, so the user can correct the input and send again.
    if (data.state == RequestState.ERROR) {
      hideSendProgress()
    }
    if (data.state == RequestState.DONE) {
      moveToDoneState()
    }
  }

  fun moveToDoneState() {
    // The {phoneOrMail} placeholder is replaced with whatever was typed into the email or phone
    // field.
    label_question_add.text = getString(R.string.auto_addPhoneOrMailToContactsTitle)
      .replace("{phoneOrMail}", emailphone.text.toString())
    // The done layout is shown only in the hide animation's callback, so the two layouts never
    // appear together.
    enter_layout.hideAnimated {
      done_layout.showAnimated()
    }
  }

  companion object {

    private const val EXTRA_BY_EMAIL = "byEmail"

    /**
     * The mode is stored in the arguments bundle so that getByEmail still finds it after the
     * fragment is recreated.
     */
    fun newInstance(byEmail: Boolean): ShareEmailPhoneFragment {
      return ShareEmailPhoneFragment().apply {
        arguments = bundleOf(
          EXTRA_BY_EMAIL to byEmail
        )
      }
    }

  }

}
