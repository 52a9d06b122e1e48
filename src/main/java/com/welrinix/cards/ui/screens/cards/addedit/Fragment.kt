/*
 * Runs the screen for creating, cloning or editing a card or contact. It fills editable fields
 * from the view model's card data and gathers them back into an API_Card when the user saves. It
 * also manages the card photo and one attached media item. initViews configures the views and then
 * calls viewModel.getData, and initObservers routes each view model stream to an observeOn handler
 * that fills fields, switches visibility by mode or reacts to save, delete and contact-created
 * results. Photos come from the cropper result, from a scan left in
 * DataRepository.lastBusinessCard and picked up on each onResume, or from the card's own image
 * string; setImage loads them and records imageSize, which adjustImageHeight uses.
 */
package com.welrinix.cards.ui.screens.cards.addedit

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.welrinix.base.ARG_ACTION_CLONE
import com.welrinix.base.ARG_ACTION_SCANNED
import com.welrinix.base.ARG_ACTION_SCAN_MY_CARD
import com.welrinix.base.ARG_ACTION_SCAN_TO_FIELDS_AND_NAVIGATE_BACK
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_URL
import com.welrinix.base.BaseFragment
import com.welrinix.base.hideAnimated
import com.welrinix.base.observe
import com.welrinix.base.rotate180
import com.welrinix.base.rotateCW270
import com.welrinix.base.rotateCW90
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_MediaItem
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.API_PostalAddress
import com.welrinix.cards.data.models.API_SocialAccount
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.EditableField
import com.welrinix.cards.ui.views.EditableFieldGroup
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.ui.views.MyBottomSheet
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.parseName
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import com.welrinix.cards.utils.socialPatternsToTypesForUserInput
import com.welrinix.cards.utils.images.GlideApp
import com.welrinix.cards.utils.images.Images
import com.welrinix.cards.utils.images.loadWithProgress
import com.tbruyelle.rxpermissions2.RxPermissions
import com.theartofdev.edmodo.cropper.CropImage

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import jp.wasabeef.glide.transformations.MaskTransformation

import kotlinx.android.synthetic.main.fragment_addedit.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk27.coroutines.textChangedListener

import timber.log.Timber

/**
 * Bound to ViewModel and reporting Analytics.Screen.EditCard by default; observeOnMode can swap
 * the reported screen through setScreenNameSpecial for contact modes.
 */
class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_addedit,
    viewModelClass = ViewModel::class.java,
    separateViewModelsFromActivity = true,
    screenName = Analytics.Screen.EditCard
) {
    /**
     * Intrinsic pixel size of the drawable Glide last delivered into image, or null when no image
     * is shown; adjustImageHeight reads it to fit the image area to the photo.
     */
    private var imageSize: Point? = null
    /**
     * Last title resource passed to setTitle, kept so onResume can re-apply it through
     * setTitle(null).
     */
    private var cachedTitleId = R.string.deprecated_title_empty

    override fun onDestroy() {
        activity.hideKeyboard()
        super.onDestroy()
    }

    /**
     * initFields runs before viewModel.getData so every field already has its hint, type and
     * selectors when card data is written into it.
     */
    override fun initViews() {
        actionBar.setup(
            titleText = "",
            leftIconOption = AppBarIconOption.CROSS_CLOSE { close() },
            rightIconOption1 = AppBarIconOption.DONE { actionClick() }
        )

        viewModel.setQueueLifecycleOwner(activity)
        location_view.visible(false)
        activity.setKeyboardModePan()
        button_change_photo.visible(false) // will show up later, if image is set
        image.background = null

        initFields()

        viewModel.getData(arguments)
        viewModel.viewReady()

        Analytics.startTimingFirebase(Analytics.FirebaseEventName.first_card_created)

        // On first start imageSize is still null, so this only sets the image area's height to the
        // content frame width.
        adjustImageHeight()

        // Uses the mode known at this point; observeOnMode sets the delete button again whenever
        // the mode changes.
        setDeleteOptionVisible(viewModel.mode.value == ViewModel.Mode.EDIT_MY_CARD)

        // location_view was hidden above, so this call returns early; the real setup happens in
        // observeOnMode once a manual contact mode shows the view.
        setupLocationView()
    }

    /**
     * Configures the location view only while it is visible, passing no description and the view
     * model's connection id; observeOnConnection later supplies the connection's stored
     * description.
     */
    private fun setupLocationView() {
        if (location_view.visibility != View.VISIBLE) return
        location_view.setup(null, viewModel.connectionId)
        location_view.styleDividers(LocationView.Divider.BOTTOM, 16)
    }

    private fun adjustImageHeight() {
        // Starts from a square area whose height equals the content frame width, or 0 when the
        // frame size is unknown.
        lay_image.layoutParams.height = DataRepository.contentFrameSize?.x ?: 0
        // shrink the image area to the loaded image's aspect ratio, never grow it
        imageSize?.let { imageSize ->
            DataRepository.contentFrameSize?.x?.toDouble()?.let { width ->
                if (width > 0) {
                    // Example: frame width 1080 and image 400x300 give ratio 400/1080 ≈ 0.370 and
                    // newHeight 300/0.370 ≈ 810, so the height drops to 810; a 400x600 image gives
                    // 1620, which is larger, so 1080 stays.
                    val ratio = imageSize.x / width
                    val newHeight = imageSize.y / ratio
                    if (newHeight < lay_image.layoutParams.height) lay_image.layoutParams.height = newHeight.toInt()
                }
            }
        }
    }

    /**
     * Each view model stream is observed with this fragment as owner and handed to the matching
     * observeOn handler below.
     */
    override fun initObservers() {
        viewModel.editConnection.observe(this, ::observeOnConnection)
        viewModel.contactCreatedAction.observe(this, ::observeOnContactCreatedAcion)
        viewModel.actionSaved.observe(this, ::observeOnSavedAcion)
        viewModel.data.observe(this, ::observeOnData)
        viewModel.mode.observe(this, ::observeOnMode)
        viewModel.media.observe(this, ::observeOnMedia)
        viewModel.image.observe(this, ::observeOnImage)
        viewModel.toolbarTitleId.observe(this, ::observeOnToolbarTitle)
        viewModel.askPrefillWithProfileAction.observe(this, ::observeOnAskPrefill)
        viewModel.cardDeletedAction.observe(this, ::observeOnCardDeleted)
        viewModel.mediaRemovedAction.observe(this, ::observeOnMediaRemoveAction)
        viewModel.isModeAfterScan.observe(this, ::observeOnModeAfterScan)
    }

    private fun setDeleteOptionVisible(yes: Boolean) {
        button_delete.visible(yes)
    }

    /**
     * Reacts to each mode change: delete is offered only when editing one's own card, and the
     * location view only in the two manual contact modes. The chosen string goes onto
     * button_action, not the action bar.
     */
    private fun observeOnMode(mode: ViewModel.Mode) {
        setDeleteOptionVisible(mode == ViewModel.Mode.EDIT_MY_CARD)
        location_view.visible(mode == ViewModel.Mode.EDIT_CONTACT_MANUALLY || mode == ViewModel.Mode.CREATE_CONTACT_MANUALLY)
        setupLocationView()
        // The scan button is hidden first; only the scanned and manual-create contact branches ask
        // updatePhotoButtonsState to show it again, and even then only while no image is selected.
        lay_button_scan.visible(false)
        updatePhotoButtonsState()
        val title = when (mode) {
            ViewModel.Mode.CREATE_MY_CARD, ViewModel.Mode.EDIT_MY_CARD,
            ViewModel.Mode.CLONE_MY_CARD -> R.string.auto_save
            ViewModel.Mode.CREATE_CONTACT_SCANNED -> {
                updatePhotoButtonsState(isScanButtonVisible = true)
                setScreenNameSpecial(Analytics.Screen.UNDEFINED)
                R.string.auto_save
            }
            ViewModel.Mode.CREATE_CONTACT_MANUALLY -> {
                updatePhotoButtonsState(isScanButtonVisible = true)
                setScreenNameSpecial(Analytics.Screen.UNDEFINED)
                R.string.auto_save
            }
            ViewModel.Mode.EDIT_CONTACT_MANUALLY -> {
                setScreenNameSpecial(Analytics.Screen.EditContact)
                R.string.auto_save
            }
            else -> R.string.deprecated_title_empty
        }
        button_action.text = getString(title)
    }

    /**
     * An image counts as chosen when the view model reports one or the caller passes imageSelected
     * = true. In that case the area is fitted to the photo and both add and scan buttons hide;
     * otherwise the add button shows, scan shows only on request, and the area is reset to 160dp.
     */
    private fun updatePhotoButtonsState(isScanButtonVisible: Boolean = false, imageSelected: Boolean = false, maxImageHeight: Int = 0) {
        if (viewModel.imageSelected() || imageSelected) {
            adjustImageHeight()
            lay_button_add.visible(false)
            lay_button_scan.visible(false)
        } else {
            lay_button_add.visible(true)
            if (isScanButtonVisible) lay_button_scan.visible(true)
            lay_image.layoutParams.height = requireActivity().dip(160)
        }
    }

    /**
     * Only a true value hides the media block; false leaves it as it is.
     */
    private fun observeOnMediaRemoveAction(removed: Boolean) {
        if (removed) lay_media.visible(false)
    }

    /**
     * Shows the attached media item. The delete button removes it by id through the view model,
     * and tapping the media opens the full-image screen with the resolved url.
     */
    private fun observeOnMedia(api_MediaItem: API_MediaItem) {
        val url = Images.getUrl(api_MediaItem.media?.url)

        lay_media.visible(true)
        button_media_delete.setOnClickListenerWithLogging {
            askDeleteMediaDialog { viewModel.needRemoveMedia(api_MediaItem.id) }
        }
        media.setOnClickListenerWithLogging {
            nav.navigate(R.id.action_addedit_to_full_image, bundleOf(ARG_URL to url))
        }

        val rotationId = api_MediaItem.media?.rotation
        // A missing or zero rotation gets an upright, center-cropped load masked to the
        // rounded-left background shape.
        if (rotationId == null || rotationId == 0) {
            media.rotation = 0f
            GlideApp.with(this)
                .loadWithProgress(url)
                .apply(RequestOptions.bitmapTransform(MaskTransformation(R.drawable.background_round6_left)))
                .centerCrop()
                .into(media)
        } else {
            // The rotation path loads the same resolved url as the branch above and turns the
            // view to match the stored rotation.
            Timber.w("Image rotation: $rotationId")
            // Rotation codes map 1 to 90°, 2 to 270° and 3 to 180°; any other code leaves the view
            // at 0°.
            media.rotation = when (rotationId) {
                1 -> 90f
                2 -> 270f
                3 -> 180f

                else -> {
                    0f
                }
            }
            // For rotated media the photo area is hidden, the media is fitted whole, and the
            // full-image click listener set above is replaced by an empty one.
            lay_image.visible(false)
            media.scaleType = ImageView.ScaleType.FIT_CENTER
            media.setOnClickListener { }
            GlideApp.with(activity)
                .loadWithProgress(url)
                .fitCenter()
                .into(media)
        }
    }

    private fun observeOnImage(imageData: ImageData) {
        setImage(imageData.path, imageData.rotation)
    }

    /**
     * Runs deleteAction at once; no confirmation is shown before the media is removed.
     */
    internal fun askDeleteMediaDialog(deleteAction: () -> Unit) = deleteAction.invoke()

    /**
     * Wires field edits and buttons: typing into name or company clears that field's error, and
     * the company-card switch decides whether the person fields are used.
     */
    override fun initActions() {
        name.findViewById<TextInputEditText>(R.id.content).textChangedListener {
            afterTextChanged {
                name?.setError(null)
            }
        }
        company.findViewById<TextInputEditText>(R.id.content).textChangedListener {
            afterTextChanged {
                company?.setError(null)
            }
        }
        // Checking the company card empties and hides name and position, so only the company name
        // carries the card; unchecking shows them again empty and clears the name error.
        company_card.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                name.text = ""
                company?.setError(null)
                position.text = ""
                name.hideAnimated()
                position.hideAnimated()
            } else {
                name?.setError(null)
                name.showAnimated()
                position.showAnimated()
            }
        }
        button_delete.setOnClickListenerWithLogging { deleteDialog() }
        button_add_photo.setOnClickListenerWithLogging { setOrChangeImage() }
        button_scan.setOnClickListenerWithLogging { scanBusinessCard() }
        button_change_photo.setOnClickListenerWithLogging { setOrChangeImage() }
        button_add_more_fields.setOnClickListenerWithLogging { addFieldDialog() }
        button_action.setOnClickListenerWithLogging { actionClick() }
        // An empty handler, so tapping the photo itself does nothing.
        image.setOnClickListenerWithLogging { }
    }

    /**
     * Saves the current field values, or flags the missing name. The isSaving guard drops repeated
     * taps while a save is still running.
     */
    private fun actionClick() {
        if (viewModel.isSaving) return

        val data = dataFromFields()
        // A card needs either a person name or a company name. Example: name "" and company null
        // is rejected, while name "Ann" with company null is saved.
        if (data.name().isEmpty() && data.companyName.isNullOrEmpty()) {
            var invalidField = name
            if (company_card.isChecked) invalidField = company
            scroll.isSmoothScrollingEnabled = true
            scroll.smoothScrollTo(0, company_card.top)
            // The error is set 250 ms later on the main thread, after the smooth scroll toward
            // company_card has had time to run. Both errors are cleared first, so only the field
            // that matches the switch shows one.
            obsTimer += Observable
                .timer(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    name?.setError(null)
                    company?.setError(null)
                    invalidField?.setError(getString(R.string.deprecated_please_fill_this_field))
                }
        }
        else viewModel.saveData(data)
    }

    private fun deleteDialog() {
        requireActivity().alert(DeleteDialogBuilder(this)).show()
    }

    /**
     * Website and address are single fields, so their options are hidden once those fields are
     * visible. Phone and social options add a new group row on every tap.
     */
    private fun addFieldDialog() {
        val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_add_edit_add_more_fields, null)
        val dialog = BottomSheetDialog(context!!)
        dialog.setContentView(sheetView)
        dialog.show()
        if (website.visibility == View.VISIBLE)
            sheetView.findViewById<TextView>(R.id.option_website).visible(false)
        if (address.visibility == View.VISIBLE)
            sheetView.findViewById<TextView>(R.id.option_address).visible(false)
        sheetView.findViewById<TextView>(R.id.option_phone).setOnClickListenerWithLogging {
            phones.addNewItem()
            dialog.dismiss()
        }
        sheetView.findViewById<TextView>(R.id.option_social_network).setOnClickListenerWithLogging {
            socials.addNewItem()
            dialog.dismiss()
        }
        sheetView.findViewById<TextView>(R.id.option_website).setOnClickListenerWithLogging {
            website.visible(true)
            website.requestFocus()
            dialog.dismiss()
        }
        sheetView.findViewById<TextView>(R.id.option_address).setOnClickListenerWithLogging {
            address.visible(true)
            dialog.dismiss()
        }
    }

    /**
     * Reopens this same destination for the current card id with ARG_ACTION_CLONE set.
     */
    private fun cloneAction() {
        nav.navigate(R.id.action_addedit_self, bundleOf(
            ARG_CARD_ID to viewModel.data.value?.data?.id,
            ARG_ACTION_CLONE to true
        ))
    }

    /**
     * After a delete succeeds, the cards list is asked to reload from the database before the
     * screen closes.
     */
    private fun observeOnCardDeleted(request: Request<Int>) {
        observeOnUiState(request,
            doneAction = { DataRepository.refreshCardsFromDB.onNext(true); close() },
            gracefulDoneMessage = R.string.auto_doneAction
        )
    }

    /**
     * Catches ActivityNotFoundException for the case where no installed app handles ACTION_SEND,
     * and shows a toast instead.
     */
    private fun shareLink(link: String) {
        val intentSend = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, link)
            .setType("text/plain")
        try {
            startActivity(intentSend)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireActivity(), R.string.deprecated_toast_no_send_app, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Asks for the camera permission first and explains the refusal in ScanBusinessCardAlert when
     * it is denied.
     */
    private fun scanBusinessCard() {
        obs += RxPermissions(this).request(Manifest.permission.CAMERA)
            .subscribe { granted ->
                if (granted) {
                    // Clears any earlier scan result before opening the scanner, so
                    // checkCardScanned on return only picks up the new one.
                    DataRepository.lastBusinessCard = null
                    nav.navigate(R.id.action_addedit_to_scan, bundleOf(
                        ARG_ACTION_SCAN_TO_FIELDS_AND_NAVIGATE_BACK to true
                    ))
                } else requireActivity().alert(ScanBusinessCardAlert).show()
            }
    }

    private fun setOrChangeImage() {
        if (!viewModel.imageSelected()) selectImage()
        else requireActivity().alert(SetOrChangeImageAlert(this)).show()
    }

    /**
     * The view model's image is cleared before updatePhotoButtonsState runs, because that method
     * asks viewModel.imageSelected() which buttons to show.
     */
    internal fun deleteImage() {
        setImage(null)
        viewModel.deleteImage()
        updatePhotoButtonsState()
    }

    /**
     * Opens the cropper with a square 1:1 frame and a result of at least 400x400 pixels; the
     * result comes back through onActivityResult.
     */
    internal fun selectImage() {
        CropImage.activity()
            .setAspectRatio(1, 1)
            .setMinCropResultSize(400, 400)
            .start(context!!, this)
    }

    /**
     * Takes a scan result left in DataRepository once. It fills the fields through observeOnData
     * with a DONE request, stores and shows the scanned image, and then clears lastBusinessCard so
     * the next onResume does nothing.
     */
    private fun checkCardScanned() {
        DataRepository.lastBusinessCard?.let {
            observeOnData(Request(RequestState.DONE, it.getCardRef()))
            val imageFileName = it.imageFileName!!
            viewModel.updateImagePath(imageFileName)
            setImage(imageFileName)
            updatePhotoButtonsState(imageSelected = true)

            DataRepository.lastBusinessCard = null
        }
    }

    /**
     * Handles only the cropper's request code. On success the cropped file path goes to the view
     * model and the view; on a crop error the error is logged and a toast is shown. A cancel
     * leaves everything unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val path = result.uri.path
                viewModel.updateImagePath(path)
                setImage(path)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Timber.e(error)
                Toast.makeText(requireActivity(), R.string.auto_errorTitle, Toast.LENGTH_LONG).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows a photo or clears it. A null or empty source hides the image and the change button and
     * forgets imageSize. Without rotationIndicator, Glide loads the path or url center-cropped;
     * with one, the file is decoded and turned first.
     */
    private fun setImage(newImageSource: String?, rotationIndicator: Int? = null) {
        if (newImageSource.isNullOrEmpty()) {
            imageSize = null
            image.visible(false)
            button_change_photo.visible(false)
        } else {
            image.visible(true)

            val request =
            if (null == rotationIndicator) {
                val glideRequestBuilder = GlideApp.with(activity).loadWithProgress(newImageSource).centerCrop()
                glideRequestBuilder
            } else {
                // decodeFile reads newImageSource as a local file path, so this branch needs a
                // file rather than a url.
                var rotatedBitmap = BitmapFactory.decodeFile(newImageSource)
                Timber.w("Image rotation: $rotationIndicator")
                // The scanned card's rotation in degrees is undone: 270 turns the bitmap 90°
                // clockwise, 90 turns it 270° clockwise and 180 turns it 180°. Any other value
                // leaves the bitmap as decoded.
                rotatedBitmap = when (rotationIndicator) {
                    270 -> rotatedBitmap.rotateCW90()
                    90 -> rotatedBitmap.rotateCW270()
                    180 -> rotatedBitmap.rotate180()

                    else -> {
                        rotatedBitmap
                    }
                }
                image.scaleType = ImageView.ScaleType.FIT_CENTER
                val glideRequestBuilder = GlideApp.with(activity).load(rotatedBitmap).fitCenter()
                glideRequestBuilder
            }
            // The listener runs once Glide has the drawable. It reveals the change-photo button
            // and records the size that adjustImageHeight needs.
            request.addListener(
                object: RequestListener<Drawable?> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        button_change_photo?.visible(true)
                        resource?.let {
                            // Example: a 1200x900 drawable sets imageSize to (1200, 900), and
                            // updatePhotoButtonsState(imageSelected = true) then fits the area to
                            // that ratio.
                            imageSize = Point(it.intrinsicWidth, it.intrinsicHeight)
                            updatePhotoButtonsState(imageSelected = true)
                        }
                        // Returning false lets Glide go on to put the drawable into image.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true tells Glide the failure is handled, so Glide does nothing
                        // further with the target.
                        return true;
                    }
                }
            ).into(image)
        }
    }

    /**
     * Only a true value opens the prefill-from-profile dialog.
     */
    private fun observeOnAskPrefill(askPrefillWithProfileAction: Boolean) {
        if (!askPrefillWithProfileAction) return
        requireActivity().alert(AskPrefillDialogBuilder(this)).show()
    }

    /**
     * null re-applies the cached title; any other id is shown and cached for later.
     */
    private fun setTitle(title: Int? = null) {
        when (title) {
            null -> actionBar.setTitle(cachedTitleId)
            else -> {
                actionBar.setTitle(title)
                cachedTitleId = title
            }
        }
    }

    /**
     * The title is restored first, then the view model resumes, then a scan finished on the
     * scanner screen is applied to the fields.
     */
    override fun onResume() {
        setTitle(null);
        viewModel.onResume()
        checkCardScanned()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun observeOnToolbarTitle(title: Int) {
        setTitle(title)
    }

    /**
     * Only a finished request fills the form; loading and error states are ignored. request.data
     * must be present once the state is DONE.
     */
    private fun observeOnData(request: Request<API_Card>) {
        if (request.state != RequestState.DONE) return

        val data = request.data!!

        name.text = data.name()
        company.text = data.companyName
        position.text = data.title
        // The company switch is turned on only when the card is marked as a company card and also
        // has a company name.
        if (data.isCompanyCard() && !data.companyName.isNullOrEmpty()) {
            name.visible(false)
            position.visible(false)
            company_card.isChecked = true
        }
        email.text = data.eMail

        // Phones are shown by their formatted number, and a null social account list becomes an
        // empty one.
        phones.setItems(data.phones.map(::phoneToItem))

        socials.setItems((data.socialAccounts ?: arrayOf()).map(::socialAccountToItem))

        // Address and website stay hidden unless the card has them; addFieldDialog can reveal them
        // later.
        address.text = data.postalAddress?.toString() ?: ""
        website.text = data.website
        description.text = data.description
        if (!data.website.isNullOrEmpty()) {
            website.visible(true)
        }
        if (data.postalAddress != null) {
            address.visible(true)
        }
        // A photo picked or cleared but not saved yet stays as shown. Otherwise an image string
        // that contains the app's package name is loaded as a local path, and any other value is
        // resolved through Images.getUrl.
        if (!viewModel.hasPendingImageChange()) {
            val isLocalImage = data.image?.contains(App.context.packageName) ?: false
            if (isLocalImage) {
                setImage(data.image)
            } else {
                val imageUrl = Images.getUrl(data.image)
                setImage(imageUrl)
            }
        }

        when (viewModel.mode.value) {
            else -> {}
        }
    }

    /**
     * On success the view model is told the save ended. The card id is stored in
     * DataRepository.justSavedCardId, and when the card just created is the user's only card the
     * next creation animation is requested. Errors only reset the saving state.
     */
    private fun observeOnSavedAcion(request: Request<API_Card>) {
        observeOnUiState(request,
            doneAction = {
                viewModel.saveDoneOrError()
                if (viewModel.mode.value == ViewModel.Mode.CREATE_MY_CARD
                    && DataRepository.getMyCardsCount() == 1) DataRepository.animateNextCardCreatedWithScroll = true
                DataRepository.justSavedCardId = request.data?.id
                if (arguments?.getBoolean(ARG_ACTION_SCAN_MY_CARD) == true
                    || arguments?.getBoolean(ARG_ACTION_SCANNED) == true)  {
                    // When the screen was opened from a scan flow, two destinations are popped
                    // instead of one close.
                    nav.navigateUp()
                    nav.navigateUp()
                }
                else close()
                },
            gracefulDoneMessage = R.string.auto_doneAction,
            errorAction = { viewModel.saveDoneOrError() },
            customLoadingTitle = R.string.auto_savingProgressTitle
        )
    }

    /**
     * Fills the location view with the connection's stored location text and its id.
     */
    private fun observeOnConnection(connection: API_Connection) {
        location_view.setup(connection.location?.description, connection.id)
    }

    /**
     * Success is passed to ContactCreatedAction together with the request; an error only resets
     * the saving state.
     */
    private fun observeOnContactCreatedAcion(request: Request<API_Connection>) {
        observeOnUiState(request,
            doneAction = ContactCreatedAction(this, request),
            gracefulDoneMessage = R.string.deprecated_toast_contact_created,
            errorAction = { viewModel.saveDoneOrError() }
        )
    }

    /**
     * Offers to send a card back to a newly created contact. Every phone number and a non-empty
     * email become recipients of the send_card_back content shown in a bottom sheet. Dismissing
     * the sheet pops back to navigation_in_graph and keeps that destination.
     */
    internal fun showSendBackDialog(connectionCreated: API_Connection) {
        val recipients = ArrayList<String>()
        connectionCreated.contact!!.phones.forEach { recipients.add(it.number!!) }
        connectionCreated.contact!!.eMail?.let { if (it.isNotEmpty()) recipients.add(it) }
        val sendCardBackFragment = com.welrinix.cards.ui.screens.cards.send_card_back.Fragment
            .newInstance(connectionCreated.id, connectionCreated.contact!!.name(), recipients)
        MyBottomSheet(
            fragment = this,
            contentFragment = sendCardBackFragment
        ).apply {
            setOnDismissCallback {
                Timber.w("Custom dismiss callback")
                nav.popBackStack(R.id.navigation_in_graph, false)
            }
            show()
        }
    }

    // builds the profile link for the selected network from a user id typed with or without '#'/'@'
    val formSocialUrlFrom: (__secondary: String?, input: String) -> String = { __secondary, input_ ->
        var result: String? = if (__secondary == null) "" else null
        val input = if (input_.startsWith("#")) input_.substring(1) else input_
        val userId = when {
            // Example: input "#@jane" with __secondary "Twitter" loses "#" and then "@", and the
            // Twitter link is built from "jane". An unknown network returns input_ unchanged, and
            // a null __secondary returns an empty string.
            input.startsWith("@") -> input.substring(1)
            else -> input
        }
        if ("Facebook".equals(__secondary, true)) result = getString(R.string.deprecated_link_facebook, userId)
        if ("Twitter".equals(__secondary, true)) result = getString(R.string.deprecated_link_twitter, userId)
        if ("Instagram".equals(__secondary, true)) result = getString(R.string.deprecated_link_instagram, userId)
        if ("LinkedIn".equals(__secondary, true)) result = getString(R.string.deprecated_link_linkedin, userId)
        if ("Telegram".equals(__secondary, true)) result = getString(R.string.deprecated_link_telegram, userId)
        result ?: input_
    }

    /**
     * True when no character is a letter, digit, '#', '@' or '.', so "--" is bad and "a-" is not.
     * An empty string also counts as bad, because all() on no characters is true.
     */
    val isBadUserId: (input: String) -> Boolean = { input ->
        input.all { c -> !c.isLetterOrDigit() && c != '#' && c != '@' && c != '.' }
    }
    fun isHttpOrHttps(input: String): Boolean = input.startsWith("http://") || input.startsWith("https://")
    val socialUpdateHintForUrl: (socialField: EditableField, input: String) -> Unit = { socialField, input ->
        // a pasted link keeps only its last path segment as the user id
        if (isHttpOrHttps(input)) {
            // Example: an input whose path ends in /jane replaces the field text with "jane".
            val uri = Uri.parse(input)
            val name = uri.lastPathSegment
            socialField.text = name
        } else {
            // Other input is shown as a link hint for the selected network. The error is set while
            // isBadUserId holds and cleared as soon as it does not.
            socialField.setHintOnly(formSocialUrlFrom(socialField.secondary, input))
            socialField.setError(input.takeIf { input -> isBadUserId(input) }?.let { getString(R.string.auto_errorTitle) })
        }
    }

    /**
     * Sets up every field before data arrives. Name, company and position get top, middle and
     * bottom backgrounds so they read as one block. Phone types carry no icon, marked by 0. Social
     * names are paired with five button drawables, and zip stops at the shorter list.
     */
    private fun initFields() {
        name.setHintAndType(getString(R.string.auto_fullNameTitle), EditableField.Type.EVERY_UPPERCASE, true)
        company.setHintAndType(getString(R.string.auto_companyTitle), EditableField.Type.FIRST_UPPERCASE, true)
        position.setHintAndType(getString(R.string.auto_positionTitle), EditableField.Type.FIRST_UPPERCASE, true)

        email.setCleanEnabled()
        email.setHintAndType(getString(R.string.auto_emailTitle), EditableField.Type.EMAIL)
        phones.setHintAndType(getString(R.string.auto_phoneTitle), EditableField.Type.PHONE)
        phones.setSecondarySelector(resources.getStringArray(R.array.phone_types).map { it to 0 }.toTypedArray())

        address.setCleanEnabled()
        address.setHintAndType(getString(R.string.auto_addressTitle), EditableField.Type.FIRST_UPPERCASE)
        // The address is edited in editAddress's dialog rather than typed in place.
        address.setCustomInputMethod { editAddress() }
        // Clearing the address sends the view model a card built from the current fields with
        // postalAddress set to null.
        address.setCleanAction {
            address.text = ""
            dataFromFields().apply {
                postalAddress = null
            }.let { data -> viewModel.setDataWithAddress(data) }
        }

        website.setCleanEnabled()
        website.setHintAndType(getString(R.string.auto_websiteTitle), EditableField.Type.WEBSITE)
        socials.setHintAndType(getString(R.string.auto_socialNetworksPlaceholder), EditableField.Type.SOCIAL)
        socials.setSecondarySelector(
            resources.getStringArray(R.array.social_types).zip(
                arrayOf(
                    R.drawable.rd_button_facebook,
                    R.drawable.rd_button_twitter,
                    R.drawable.rd_button_instagram,
                    R.drawable.rd_button_linkedin,
                    R.drawable.rd_button_telegram
                )
            ).toTypedArray()
        )
        socials.setIconified()
        socials.setAutoRecognitionOfType(socialPatternsToTypesForUserInput)
        socials.setCustomTextChangedListener(socialUpdateHintForUrl)

        description.setMultiline()
        description.setCleanEnabled()
        description.setHintAndType(getString(R.string.auto_descriptionTitle), EditableField.Type.MULTILINE, true)

        name.setBackground(R.drawable.background_round6_dark_top)

        company.setBackground(R.drawable.background_rect_dark)

        position.setBackground(R.drawable.background_round6_dark_bottom)

        // Media, website and address start hidden; observeOnMedia, observeOnData or addFieldDialog
        // show them.
        lay_media.visible(false)
        website.visible(false)
        address.visible(false)
    }

    /**
     * Prefills the five address fields from the view model's current card, not from the address
     * field's text, and opens them in EditAddressDialog.
     */
    private fun editAddress() {
        val prevAddress = viewModel.data.value?.data?.postalAddress

        val dialogView = layoutInflater.inflate(R.layout.layout_address_input, null)

        val allAddressFields = listOf(
            dialogView.findViewById<EditableField>(R.id.line1),
            dialogView.findViewById<EditableField>(R.id.line2),
            dialogView.findViewById<EditableField>(R.id.city),
            dialogView.findViewById<EditableField>(R.id.state),
            dialogView.findViewById<EditableField>(R.id.zip)
        )
        allAddressFields.forEach {
            it.setHintColor(Color.WHITE)
            it.setTextColor(dialogView.resources.getColor(R.color.main_dark))
        }

        dialogView.findViewById<EditableField>(R.id.line1).apply {
            setHintAndType(getString(R.string.auto_addressEditorAddressLine1Title), EditableField.Type.FIRST_UPPERCASE, true)
            text = prevAddress?.line1 ?: ""
            setBackground(R.drawable.background_round6_top)
        }
        dialogView.findViewById<EditableField>(R.id.line2).apply {
            setHintAndType(getString(R.string.auto_addressEditorAddressLine2Title), EditableField.Type.FIRST_UPPERCASE, true)
            text = prevAddress?.line2 ?: ""
            setBackground(R.drawable.background_rect)
        }
        dialogView.findViewById<EditableField>(R.id.city).apply {
            setHintAndType(getString(R.string.auto_addressEditorCityTitle), EditableField.Type.FIRST_UPPERCASE, true)
            text = prevAddress?.city ?: ""
            setBackground(R.drawable.background_rect)
        }
        dialogView.findViewById<EditableField>(R.id.state).apply {
            setHintAndType(getString(R.string.auto_addressEditorStateTitle), EditableField.Type.FIRST_UPPERCASE, true)
            text = prevAddress?.state ?: ""
            setBackground(R.drawable.background_rect)
        }
        // The postal code field uses a numeric type and is capped at 10 characters.
        dialogView.findViewById<EditableField>(R.id.zip).apply {
            setHintAndType(getString(R.string.auto_addressEditorZipTitle), EditableField.Type.NUMBER_GENERIC)
            setMaxLength(10)
            text = prevAddress?.postalCode ?: ""
            setBackground(R.drawable.background_round6_bottom)
        }

        requireActivity().alert(EditAddressDialog(this, dialogView)).show()
    }

    /**
     * Builds the address from line1, line2, city, state and zip in that order. It merges the
     * address into a card made from the current field values and hands that card to the view model
     * before closing the dialog.
     */
    internal fun saveAndCloseDialog(dialogView: View, dialog: DialogInterface) {
        API_PostalAddress(
            dialogView.findViewById<EditableField>(R.id.line1).text,
            dialogView.findViewById<EditableField>(R.id.line2).text,
            dialogView.findViewById<EditableField>(R.id.city).text,
            dialogView.findViewById<EditableField>(R.id.state).text,
            dialogView.findViewById<EditableField>(R.id.zip).text
        ).also { address ->
            dataFromFields()
                .apply { postalAddress = address }
                .let { data -> viewModel.setDataWithAddress(data) }
        }
        dialog.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The done item saves through actionClick and reports the event handled.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.done -> true.also { actionClick() }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Builds an API_Card from what is on screen. The name text is split by parseName into its
     * parts, the image comes from viewModel.imageToSave(), and postalAddress is left for callers
     * that change it.
     */
    private fun dataFromFields(): API_Card {
        val structName = parseName(name.text ?: "")
        return API_Card(
            firstName = structName.firstName,
            lastName = structName.lastName,
            middleName = structName.middleName,
            salutation = structName.salutation,
            nameSuffix = structName.nameSuffix,
            companyName = company.text,
            title = position.text,
            eMail = email.text,
            website = website.text,
            image = viewModel.imageToSave(),
            description = description.text,
            phones = phones.getItems().map { itemToPhone(it) }.toTypedArray(),
            socialAccounts = socials.getItems()
                .filter { (it.text?.length ?: 0) > 1 }
                .map { itemToSocialAccount(it) }.toTypedArray()
        )
    }

    /**
     * The row's selector value becomes the phone type and its text the number.
     */
    private fun itemToPhone(item: EditableFieldGroup.Item) = API_Phone(type = item.secondary, number = item.text)
    /**
     * The typed text is stored as both userId and accountUrl.
     */
    private fun itemToSocialAccount(item: EditableFieldGroup.Item) = API_SocialAccount(
        type = API_SocialAccount.SocialAccountType(name = item.secondary),
        userId = item.text,
        accountUrl = item.text
    )
    /**
     * The row shows numberFormatted, and itemToPhone writes the row text back as number.
     */
    private fun phoneToItem(phone: API_Phone) = EditableFieldGroup.Item(phone.numberFormatted, phone.type)
    private fun socialAccountToItem(account: API_SocialAccount) = EditableFieldGroup.Item(account.userId, account.type?.name)

    private fun observeOnModeAfterScan(isModeAfterScan: Boolean) {
    }

}
