/*
 * Lets the user type an event code and subscribe to that event. A button tap hands the field's
 * text to the view model, and the result of that request is observed through actionSubscribed.
 * observeOnSubscribed then passes it to observeOnUiState with close() as the callback, a
 * subscribed toast message, and a not-found message only when the error is a 404.
 */
package com.welrinix.cards.ui.screens.events.enter_code

import android.widget.Button
import android.widget.EditText
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.utils.ErrorUtils
import com.welrinix.cards.utils.setOnClickListenerWithLogging

class Fragment : BaseFragment<ViewModel> (
    R.layout.fragment_events_enter_code,
    titleId = R.string.deprecated_add_event,
    viewModelClass = ViewModel::class.java
) {

    override fun initViews() {
        // Starts with an empty field each time the views are set up.
        requireView().findViewById<EditText>(R.id.code).setText("")
        activity.setKeyboardModePan()
    }

    override fun initActions() {
        requireView().findViewById<Button>(R.id.button_action).setOnClickListenerWithLogging {
            // The field is looked up again on each tap, so the text sent is whatever it holds at
            // that moment.
            val code = requireView().findViewById<EditText>(R.id.code)
            viewModel.codeEntered(code.text.toString())
        }

        requireView().findViewById<EditText>(R.id.code).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                activity.hideKeyboard()
            }
        }
    }

    override fun initObservers() {
        viewModel.actionSubscribed.observe(this, ::observeOnSubscribed)
    }

    private fun observeOnSubscribed(request: Request<API_Event>) {
        // A 404 means no event exists for the entered code
        val onError = if (ErrorUtils.is404(request.error)) R.string.deprecated_error_event_not_found else null
        observeOnUiState(request, {
            close()
        }, gracefulDoneMessage = R.string.deprecated_toast_subscribed_to_event, customErrorMessage = onError)
    }
}
