/*
 * Lets the user either show a numeric connect code for the card being shared or type someone
 * else's code to connect. The fragment only draws and forwards input. Digits, backspace and mode
 * changes go to the view model, which owns the typed code, the cached share codes and the
 * requests, and the fragment redraws from its LiveData. A switch and two labels toggle between
 * share mode, with the keypad hidden and the code shown, and enter mode, with the keypad shown. A
 * successful connection is stored in DataRepository and the screen moves to the connected screen.
 */
package com.welrinix.cards.ui.screens.cards.share.rapid

import android.content.ClipData
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.os.bundleOf
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.BaseFragment
import com.welrinix.base.hideAnimated
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.ErrorUtils
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import kotlinx.android.synthetic.main.fragment_share_rapid.view.*
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.setTextResource

/**
 * Length passed to every show and hide animation on this screen.
 */
val HIDE_SHOW_DURATION = 200L

class ShareRapidFragment : BaseFragment<ViewModel>(
    R.layout.fragment_share_rapid,
    viewModelClass = ViewModel::class.java
), PopupMenu.OnMenuItemClickListener {

    override fun initViews() {
        // Starts with the keypad hidden and the code blank, matching share mode, the starting
        // state.
        view!!.keyboard.visible(false)
        view!!.code.setCode("")
        // On a fresh view model no card is selected yet, so the cache-only refresh inside
        // optionShare does nothing. viewReady then picks the card and fetches its code.
        optionShare()
        viewModel.modeShare()
        viewModel.viewReady(arguments)
    }

    override fun initActions() {
        // Tapping the displayed code opens a popup with a copy option.
        view!!.code.setOnClickListenerWithLogging {
            showOptionCopy()
        }
        view!!.num0.setOnClickListenerWithLogging {
            viewModel.clickPad('0')
        }
        view!!.num1.setOnClickListenerWithLogging {
            viewModel.clickPad('1')
        }
        view!!.num2.setOnClickListenerWithLogging {
            viewModel.clickPad('2')
        }
        view!!.num3.setOnClickListenerWithLogging {
            viewModel.clickPad('3')
        }
        view!!.num4.setOnClickListenerWithLogging {
            viewModel.clickPad('4')
        }
        view!!.num5.setOnClickListenerWithLogging {
            viewModel.clickPad('5')
        }
        view!!.num6.setOnClickListenerWithLogging {
            viewModel.clickPad('6')
        }
        view!!.num7.setOnClickListenerWithLogging {
            viewModel.clickPad('7')
        }
        view!!.num8.setOnClickListenerWithLogging {
            viewModel.clickPad('8')
        }
        view!!.num9.setOnClickListenerWithLogging {
            viewModel.clickPad('9')
        }
        view!!.backspace.setOnClickListenerWithLogging {
            viewModel.clickBackspace()
        }
        // The switch drives the mode: checked means enter mode.
        view!!.mode_switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) optionEnter() else optionShare()
        }
        view!!.label_share.setOnClickListenerWithLogging {
            // The labels act only when they would change the mode. Setting the switch from here
            // also fires its change listener.
            if (!viewModel.isShareMode) {
                optionShare(true)
            }
        }

        view!!.label_enter.setOnClickListenerWithLogging {
            if (viewModel.isShareMode) {
                optionEnter(true)
            }
        }

    }

    override fun initObservers() {
        viewModel.connectionCode.observe(this, ::observeOnData)
        // Each new share code from the view model replaces the displayed code.
        viewModel.sharingCode.observe(this) { view!!.code.setCode(it.code) }
        viewModel.progress.observe(this, ::observeOnProgress)
        viewModel.enteringCode.observe(this, ::codeChanged)
        viewModel.connection.observe(this, ::observeOnConnection)
    }

    private fun codeChanged(s: String) {
        view!!.code.codeChanged(s)
    }

    private fun observeOnConnection(request: Request<API_Connection>) {

        // Only a 400 or 404 counts as a wrong code: the typed digits are cleared and the code view
        // is flagged.
        var incorrectCode = ErrorUtils.is404(request.error) || ErrorUtils.is400(request.error)

        if (incorrectCode) {
            viewModel.clearEnterCode()
            view!!.code.showIncorrectCode(true)
        }
        // Progress covers the code view while the connect request runs.
        setProgress(request.state == RequestState.IN_PROGRESS)
        // On success the connection is stored as DataRepository.justConnected, and its id is
        // passed to the connected screen as ARG_CONNECTION_ID.
        observeOnUiState(
            request,
            doneAction = {
                val connection = request.data!!

                DataRepository.justConnected = connection
                nav.navigate(R.id.action_share_to_connected, bundleOf(ARG_CONNECTION_ID to connection.id))
            },
            gracefulDoneMessage = R.string.deprecated_connected
        )
    }
    private fun optionShare(changeSwitch: Boolean = false) {
        if (changeSwitch) {
            view!!.mode_switch.isChecked = false
        }
        view!!.label_share.setTextColorResource(R.color.RD_accent)
        view!!.label_enter.setTextColorResource(R.color.RD_gray2)

        viewModel.modeShare()
        view!!.title.setTextResource(R.string.auto_shareConnectCodeTitle)

        // Uses only the cache, so returning to share mode never starts a request. Progress shows
        // if nothing is cached.
        viewModel.refreshCurrentCode()

        view!!.keyboard.hideAnimated(HIDE_SHOW_DURATION)
        view!!.hint.showAnimated(duration = HIDE_SHOW_DURATION)
    }

    private fun optionEnter(changeSwitch: Boolean = false) {
        if (changeSwitch) {
            view!!.mode_switch.isChecked = true
        }
        view!!.label_enter.setTextColorResource(R.color.RD_accent)
        view!!.label_share.setTextColorResource(R.color.RD_gray2)

        viewModel.modeEnter()
        view!!.title.setTextResource(R.string.auto_enterConnectCodeTitle)

        view!!.keyboard.showAnimated(duration = HIDE_SHOW_DURATION)
        view!!.hint.hideAnimated(HIDE_SHOW_DURATION)

        // Blanks the share code so the view is empty for typing. Progress is turned off because no
        // share fetch is awaited in this mode.
        view!!.code.setCode("")
        setProgress(false)
    }

    private fun observeOnProgress(set: Boolean) {
        setProgress(set)
    }

    private fun showDigits(show: Boolean) {
        view!!.code.visibility = if (show) {
            View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the code view's space, so the layout does not shift
            // while progress is shown.
            View.INVISIBLE
        }
    }

    private fun showOptionCopy() {
        val menu = PopupMenu(activity, view!!.code)
        menu.setOnMenuItemClickListener(this)
        menu.inflate(R.menu.code_context)
        menu.show()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Copies the view model's current share code, which is null if none has been fetched yet.
        val code: String? = viewModel.sharingCode.value?.code
        return when (item?.itemId) {
            R.id.menu_copy -> {
                val clip = ClipData.newPlainText("link", code)
                activity.clipboardManager.setPrimaryClip(clip)

                Toast.makeText(requireActivity(), R.string.deprecated_copied, Toast.LENGTH_SHORT)
                    .show()
                true
            }
            else -> false
        }
    }

    /**
     * Progress and the digits are exclusive: one is visible exactly when the other is hidden.
     */
    private fun setProgress(set: Boolean) {
        view!!.progress.visible(set)
        showDigits(!set)
    }

    /**
     * On success this shows request.data through toString, without the zero padding the view model
     * applies to sharingCode.
     */
    private fun observeOnData(request: Request<Int>) {
        setProgress(request.state == RequestState.IN_PROGRESS)
        observeOnUiState(
            request,
            doneAction = {
                val code = request.data!!.toString()
                view!!.code.setCode(code)


            },
            gracefulDoneMessage = R.string.deprecated_connected
        )
    }


    override fun onResume() {
        super.onResume()
        // On return in share mode, redraws the last share code the view model holds.
        if (viewModel.isShareMode) {
            viewModel.sharingCode?.value?.code?.let {
                view!!.code.setCode(it)
            }
        }
    }
    private val card: API_Card = DataRepository.currentSharingCard!!
}
