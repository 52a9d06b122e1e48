/*
 * Shows a scanned business card or a plain contact form, lets the user edit the name, phone, email
 * and extra fields, and sends them through the ViewModel. The ViewModel's LiveData streams drive
 * the screen: the card stream fills the fields and image, the error streams mark invalid inputs,
 * and the UI mode stream toggles the image. A send click collects the non-empty field texts, keeps
 * a copy in lastSentList and calls clickSend. When the connection request reports back, the
 * location view runs first and then the fragment either moves to the send-card-back screen with
 * the sent values or closes. Every exit path goes through navigateUp, which hands the close to the
 * location view.
 */
package com.welrinix.cards.ui.screens.cards.send

import android.graphics.BitmapFactory
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.base.ARG_CONNECTION_ID
import com.welrinix.base.ARG_NAME
import com.welrinix.base.ARG_PHONES_OR_EMAILS
import com.welrinix.base.BaseFragment
import com.welrinix.base.network.Request
import com.welrinix.base.observe
import com.welrinix.base.rotate180
import com.welrinix.base.rotateCW270
import com.welrinix.base.rotateCW90
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.sync.Sync
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import jp.wasabeef.glide.transformations.MaskTransformation

import kotlin.io.createTempFile

import kotlinx.android.synthetic.main.fragment_send.*
import kotlinx.android.synthetic.main.item_send_field_phone.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.sdk27.coroutines.textChangedListener

class Fragment : BaseFragment<ViewModel>(
	R.layout.fragment_send,
	R.string.auto_saveCardTitle,
	R.menu.send_menu,
	ViewModel::class.java,
	true,
	Analytics.Screen.EditScannedContact) {

	/**
	 * Looked up inside lay_name on every access, so it always reflects the current view hierarchy.
	 */
	val name: TextInputEditText
		get() = lay_name.findViewById(R.id.name)

	//region Lifecycle
	override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
		// The toolbar up arrow and the cancel item both go through navigateUp; any other item is
		// still reported as handled.
		android.R.id.home -> {
			navigateUp()
			true
		}
		R.id.cancel -> {
			navigateUp()
			true
		}
		else -> true
	}

	private fun navigateUp() {
		// Closing is passed as a callback, so the screen closes only when the location view
		// invokes it.
		location_view.testNeedSaveLocationAndDoAfter {
			close()
		}
	}

	private lateinit var uiMode: ViewModel.UIMode

	override fun initViews() {
		activity.setKeyboardModePan()
		// The ViewModel receives the screen arguments before any field is touched.
		viewModel.viewReady(arguments)

		lay_additional_fields.visible(true)
		showMessageIfOffline()
		// INVISIBLE rather than GONE keeps the space these buttons take in the layout.
		button_retry.visibility = View.INVISIBLE
		button_cancel.visibility = View.INVISIBLE

		Sync.askForSyncSettingIfNot(activity, this)
		setupLocationView()
	}

	private fun setupLocationView() {
		location_view.setup(null, null)
		location_view.styleDividers(LocationView.Divider.BOTTOM, 16)
	}

	private fun showMessageIfOffline() {
		if (!DataRepository.isConnected()) {
			requireActivity().alert {
				title = "No internet connection"
				message = "Card will be processed when you are online"
				positiveButton(R.string.auto_ok) {}
			}.show()
		}
	}

	override fun onResume() {
		// hide the navigate-up arrow shortly after the screen is shown
		obsTimer += Observable.timer(250, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.io())
			.subscribe {
				activity.hideNavigateUp()
			}
		super.onResume()
	}

	/**
	 * Closing from outside the fragment takes the same location-view path as the toolbar and
	 * cancel buttons.
	 */
	override fun closeAsNavigateUp() {
		navigateUp()
	}

	override fun initActions() {
		button_retry.setOnClickListenerWithLogging { navigateUp() }
		button_cancel.setOnClickListenerWithLogging { navigateUp() }
		button_send.setOnClickListenerWithLogging {
			val list = phonesAndEmails()
			// The snapshot is kept so observeOnConnection can forward exactly what was sent, even
			// if the fields change afterwards. Each click also creates a new temp file for
			// clickSend.
			lastSentList = list.toList()
			viewModel.clickSend(name.text.toString(), list, createTempFile())
		}
	}
	//endregion

	//region Observers
	override fun initObservers() {
		viewModel.cards.observe(this, ::observeOnCards)
		viewModel.errorName.observe(this, ::observeOnErrorName)
		viewModel.errorPhoneEmail.observe(this, ::observeOnErrorPhoneOrEmail)
		viewModel.connection.observe(this, ::observeOnConnection)
		viewModel.uiMode.observe(this, ::observeOnUIMode)
		viewModel.businessCard.observe(this, ::observeOnBusinessCard)
		location_view.locationUpdate.observe(this, ::observeOnLocationUpdate)
	}

	private fun observeOnLocationUpdate(request: Request<Unit>) {
		observeOnUiState(request,
			gracefulDoneMessage = R.string.deprecated_location_saved,
			customLoadingTitle = R.string.deprecated_updating_location)
	}

	/**
	 * The order is the main phone, then the main email, then each additional field in insertion
	 * order, and blanks are dropped. For example, phone "123", an empty email and one extra field
	 * "a@b" give ["123", "a@b"].
	 */
	private fun phonesAndEmails(): List<String> {
		val list = mutableListOf<String>()

		val objectsId = mutableListOf(
			phone,
			email )

		additionalFields.forEach {
			objectsId.add(
				it.item_edit_data
			)
		}
		objectsId.map {it.text.toString() }.filter { it.isNotEmpty() }.let {
			list.addAll(it)
		}
		return list
	}

	private fun updateButtonTitle() {
	}

	private val additionalFields = mutableListOf<View>()

	private fun observeOnBusinessCard(card: BusinessCard?) {
		if (card == null) return
		var bitmap = BitmapFactory.decodeFile(card.imageFileName)

		// Each stored rotation gets the opposite turn, so 90 uses rotateCW270 and 270 uses
		// rotateCW90. Any value other than 0, 90, 180 or 270 leaves the bitmap as decoded.
		when (card.imageRotation) {
			0 -> {

			}
			90 -> {
				bitmap = bitmap.rotateCW270()

			}
			180 -> {
				bitmap = bitmap.rotate180()

			}
			270 -> {
				bitmap = bitmap.rotateCW90()

			}
		}
		GlideApp.with(activity)
			.load(bitmap)
			.apply(RequestOptions.bitmapTransform(MaskTransformation(R.drawable.rd_business_card_crop_frame_rounded_rect)))
			.into(image)

		name.setText(card.formattedName)

		val phones = card.phones.toMutableList()
		val emails = card.emails.toMutableList()

		card.phones.toMutableList().apply {
			addAll(card.emails)
		}

		// A missing first value becomes an empty string, so the field is cleared rather than left
		// unchanged.
		val phone = phones.firstOrNull()?:""
		val email = emails.firstOrNull()?:""

		this.phone.setText(phone)
		this.email.setText(email)

		// the first phone and email go to the main fields, the rest become additional fields
		if (phones.size > 0) {
			// With phones [p1, p2] and emails [e1], the main fields get p1 and e1 and only p2
			// becomes an extra field.
			phones.removeAt(0)
		}

		if (emails.size > 0) {
			emails.removeAt(0)
		}
		addAdditionalFields(phones,emails)
	}

	/**
	 * All phone rows are added before all email rows, each with its own layout. Every row is also
	 * recorded in additionalFields so phonesAndEmails can read it.
	 */
	private fun addAdditionalFields(phones: MutableList<String>, emails: MutableList<String>) {
		phones.forEach { item ->
			val v = layoutInflater.inflate(
				R.layout.item_send_field_phone,
				null
			)
			v.item_edit_data.setText(item)
			additionalFields.add(v)
			lay_additional_fields.addView(v)
		}
		emails.forEach {item ->
			val v = layoutInflater.inflate(
				R.layout.item_send_field_email,
				null
			)
			v.item_edit_data.setText(item)
			additionalFields.add(v)
			lay_additional_fields.addView(v)
		}
	}

	private fun observeOnUIMode(mode: ViewModel.UIMode) {
		// The mode is stored before switching so it stays available after this observer returns.
		uiMode = mode
		when (mode) {
			ViewModel.UIMode.MODE_SIMPLE -> uiModeSimple()
			ViewModel.UIMode.MODE_BUSINESS_CARD -> uiModeBusinessCard()
		}
	}

	private fun uiModeSimple() {
		updateButtonTitle()
		image.visible(false)
	}

	private fun uiModeBusinessCard() {
		updateButtonTitle()
		image.setImageBitmap(null)
		image.visible(true)
	}

	private fun observeOnErrorPhoneOrEmail(res: Int?) {
		phone.processError(res) { viewModel.testPhoneEmail(it) }
	}

	private fun observeOnErrorName(res: Int?) {
		name.processError(res) { viewModel.testName(it) }
	}

	/**
	 * Holds the hashCode of each TextView that already has a watcher.
	 */
	private val textWatchersAdded = hashSetOf<Int>()

	/**
	 * After the first error, every edit re-runs the given validation callback. A later null error
	 * only clears the message and leaves the watcher attached, so watchers never stack up.
	 */
	private fun TextView.processError(errorRes: Int?, onErrorTextChanged: (String) -> Unit) {
		if (errorRes == null) {
			error = null
		} else {
			error = getString(errorRes)
			val key = hashCode()

			if (!textWatchersAdded.contains(key)) {
				// add listener only once
				textChangedListener {
					afterTextChanged {
						onErrorTextChanged(it.toString())
					}
				}
				textWatchersAdded.add(key)
			}
		}
	}

	var lastSentList = listOf<String>()

	private fun observeOnConnection(request: Request<API_Connection>) {
		observeOnUiState(request, {
			Analytics.logEventFirebase(Analytics.FirebaseEventName.scanned_card_added)
			val connection = request.data
			location_view.setup(connection?.location?.description, connection?.id)

			location_view.testNeedSaveLocationAndDoAfter {
				// The back-side screen gets the connection id, the current name text and the saved
				// list. It opens only if something was sent and the connection is present;
				// otherwise the fragment closes.
				if (lastSentList.isNotEmpty() && connection != null) {
					nav.navigate(R.id.action_send_to_send_card_back, bundleOf(
						ARG_CONNECTION_ID to connection.id,
						ARG_NAME to name.text.toString(),
						ARG_PHONES_OR_EMAILS to lastSentList.toTypedArray()
					))
				} else {
					close()
				}
			}
		})
	}

	private fun observeOnCards(request: Request<Array<API_Card>>) {
		// The first card is picked, or null if the array is empty. Nothing happens while the
		// request has no data.
		request.data?.let { viewModel.cardSelected(it.firstOrNull()) }
	}
	//endregion

	//region Actions
	private fun selectVariant() {
	}

	//endregion
}
