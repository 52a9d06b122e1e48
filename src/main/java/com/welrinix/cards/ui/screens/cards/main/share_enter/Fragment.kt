/*
 * A screen with two modes, picked by the top toggle. In share mode it shows a connection code from
 * the view model, which the user can copy through a popup menu. In enter mode a number pad sends
 * each tap to the view model, which sends the typed code back through enteringCode. The view
 * model's observed streams drive the rest: cards fill the card picker, sharingCode fills the code
 * view, and progress and connection requests swap the digits for a progress indicator. A
 * successful connection is stored in DataRepository.justConnected and closes the screen, while 400
 * or 404 errors clear the typed code and mark it as incorrect.
 */
package com.welrinix.cards.ui.screens.cards.main.share_enter

import android.content.ClipData
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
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
import com.welrinix.cards.ui.views.ToggleOption
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.ErrorUtils
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import kotlinx.android.synthetic.main.fragment_share_enter.*
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.textResource

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_share_enter,
    viewModelClass = ViewModel::class.java,
    screenName = Analytics.Screen.Cards
), PopupMenu.OnMenuItemClickListener {

    companion object {
        fun newInstance() = Fragment()
    }

    override fun initViews() {
        // These start hidden: the keyboard appears only in enter mode, and the picker and its
        // label only when more than one card exists.
        keyboard.visible(false)
        label_connect_as.visible(false)
        card_picker.visible(false)
        card_picker.styleLight()
        card_picker.setOnCardSelectedListener { viewModel.cardSelected(it) }
        // Cached cards fill the picker at once, before the cards observer delivers anything.
        val cards = DataRepository.cachedMyCards
        if (cards != null) setCards(cards)
        toggle.setup(
            ToggleOption(
                getString(R.string.auto_shareCodeAction),
                ::optionShare
            ),
            ToggleOption(
                getString(R.string.auto_enterCodeAction),
                ::optionEnter
            ),
            selectedIdx = 0
        )
        code.setCode("")
        // Share-mode UI is applied directly so the screen matches selectedIdx = 0 given to the
        // toggle.
        optionShare()
        viewModel.modeShare()
        // Fragment arguments may be null when the fragment is created through newInstance.
        viewModel.viewReady(arguments)
    }

    override fun initActions() {
        code.setOnClickListenerWithLogging {
            showOptionCopy()
        }
        help_banner_close.setOnClickListenerWithLogging {
            // The flag is kept in DataRepository, so the banner stays hidden on later share-mode
            // visits.
            DataRepository.rapidHelpBannerWasClosedOnce = true
            help_banner.hideAnimated()
        }
        num0.setOnClickListenerWithLogging { viewModel.clickPad('0') }
        num1.setOnClickListenerWithLogging { viewModel.clickPad('1') }
        num2.setOnClickListenerWithLogging { viewModel.clickPad('2') }
        num3.setOnClickListenerWithLogging { viewModel.clickPad('3') }
        num4.setOnClickListenerWithLogging { viewModel.clickPad('4') }
        num5.setOnClickListenerWithLogging { viewModel.clickPad('5') }
        num6.setOnClickListenerWithLogging { viewModel.clickPad('6') }
        num7.setOnClickListenerWithLogging { viewModel.clickPad('7') }
        num8.setOnClickListenerWithLogging { viewModel.clickPad('8') }
        num9.setOnClickListenerWithLogging { viewModel.clickPad('9') }
        backspace.setOnClickListenerWithLogging { viewModel.clickBackspace() }
    }

    override fun initObservers() {
        viewModel.cards.observe(this, ::observeOnCards)
        viewModel.sharingCode.observe(this, ::observeOnData)
        viewModel.progress.observe(this, ::observeOnProgress)
        viewModel.enteringCode.observe(this, ::codeChanged)
        viewModel.connection.observe(this, ::observeOnConnection)
    }

    private fun codeChanged(s: String) {
        code.codeChanged(s)
    }

    private fun observeOnConnection(it: Request<API_Connection>) {

        // An invalid code is cleared first and then flagged, so the code view shows the error with
        // empty input.
        if (ErrorUtils.is404(it.error) || ErrorUtils.is400(it.error)) {
            viewModel.clearEnterCode()
            code.showIncorrectCode(true)
        }

        // Progress is toggled here, besides observeOnUiState; this also hides
        // the digits while the request runs.
        setProgress(it.state == RequestState.IN_PROGRESS)

        // The DONE path uses data with !!, so a finished connection request must carry data.
        observeOnUiState(it, doneAction = {
            DataRepository.justConnected = it.data!!
            close()
        }, gracefulDoneMessage = R.string.deprecated_connected)
    }

    private fun optionShare() {
        viewModel.modeShare()
        title.textResource = R.string.auto_shareConnectCodeTitle
        viewModel.refreshCurrentCode()
        keyboard.hideAnimated()
        showHelpBannerIfNeeded()
    }

    private fun optionEnter() {
        viewModel.modeEnter()
        title.textResource = R.string.auto_enterConnectCodeTitle
        keyboard.showAnimated()
        hideHelpBanner()
        // Any shared code and progress left from share mode are cleared so entry starts blank with
        // digits visible.
        code.setCode("")
        setProgress(false)
    }

    private fun showHelpBannerIfNeeded() {
        // The banner is visible unless the user has closed it at least once.
        help_banner.visible(!DataRepository.rapidHelpBannerWasClosedOnce)
    }

    private fun hideHelpBanner() {
        help_banner.visible(false)
    }

    private fun observeOnProgress(it: Boolean) {
        setProgress(it)
    }

    private fun showDigits(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the code view's layout space while progress is shown.
        code.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun showOptionCopy() {
        PopupMenu(requireActivity(), code).apply {
            setOnMenuItemClickListener(this@Fragment)
            inflate(R.menu.code_context)
            show()
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        var handled = false
        // The code is read when the item is clicked and is null if no sharing code has been
        // published yet.
        val code = viewModel.sharingCode.value?.code
        when (item?.itemId) {
            R.id.menu_copy -> {
                handled = true
                requireActivity().clipboardManager.setPrimaryClip(
                    ClipData.newPlainText(
                        "link",
                        code
                    )
                )
                Toast.makeText(
                    requireActivity(),
                    R.string.deprecated_copied,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Items other than menu_copy return false and are left unconsumed.
        return handled
    }

    private fun setProgress(it: Boolean) {
        // The progress indicator and the digits are always shown one at a time, never together.
        progress.visible(it)
        showDigits(!it)
    }

    private fun observeOnCards(it: Request<Array<API_Card>>) {
        // Only finished requests update the picker, and loading or error states leave it
        // unchanged.
        if (it.state == RequestState.DONE) {
            setCards(it.data!!)
        }
    }

    private fun setCards(cards: Array<API_Card>) {
        card_picker.setData(
            cards,
            childFragmentManager
        )
        // The picker returns to the view model's saved pager position, or the first card if none
        // is stored.
        card_picker.setPosition(viewModel.pagerPosition.value ?: 0)
        // With one card, the picker and "connect as" label stay hidden; with two or more, both are
        // shown.
        val multipleCards = cards.size > 1
        card_picker.visible(multipleCards)
        label_connect_as.visible(multipleCards)
    }

    private fun observeOnData(it: ViewModel.SharingCode) {
        code.setCode(it.code)
    }
}
