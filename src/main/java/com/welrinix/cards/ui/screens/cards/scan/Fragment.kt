/*
 * Runs a camera scan screen that watches preview frames with two detectors at once: a QR barcode
 * detector and a business-card detector. A QR code that looks like a vCard, or that contains one
 * of two accepted substrings, opens a bottom sheet to connect it with the card chosen in the
 * picker. When the repository signals a detected card, a countdown starts and then takes a photo
 * cropped to the detected rectangle. The photo goes to the view model, and the screen observes the
 * recognition request. On success the screen navigates on; on failure it navigates with an empty
 * card or shows a retry dialog.
 */
package com.welrinix.cards.ui.screens.cards.scan

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import android.os.CountDownTimer
import android.os.Vibrator
import android.widget.Toast

import com.app.adprogressbarlib.AdCircleProgress
import com.facebook.FacebookSdk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.MultiDetector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.welrinix.base.ARG_ACTION_SCANNED
import com.welrinix.base.ARG_ACTION_SCAN_MY_CARD
import com.welrinix.base.ARG_ACTION_SCAN_TO_FIELDS_AND_NAVIGATE_BACK
import com.welrinix.base.ARG_BUSINESS_CARD
import com.welrinix.base.BaseFragment
import com.welrinix.base.hideAnimated
import com.welrinix.base.isLikeVCard
import com.welrinix.base.observe
import com.welrinix.base.showAnimated
import com.welrinix.base.visible
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState.DONE
import com.welrinix.base.network.RequestState.ERROR
import com.welrinix.base.network.RequestState.IN_PROGRESS
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.ui.screens.cards.scan.google.BarcodeGraphic
import com.welrinix.cards.ui.screens.cards.scan.google.BarcodeGraphicTracker
import com.welrinix.cards.ui.screens.cards.scan.google.BarcodeTrackerFactory
import com.welrinix.cards.ui.screens.cards.scan.google.CameraSource
import com.welrinix.cards.ui.screens.cards.scan.google.GraphicOverlay
import com.welrinix.cards.ui.views.AppBarIconOption
import com.welrinix.cards.ui.views.MyBottomSheet
import com.welrinix.cards.utils.Analytics
import com.welrinix.cards.utils.ErrorUtils
import com.welrinix.cards.utils.cameraPreview
import com.welrinix.cards.utils.getRealHeight
import com.welrinix.cards.utils.getScreenWidth
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.PublishSubject

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

import kotlin.io.createTempFile

import kotlinx.android.synthetic.main.fragment_scan.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap

import timber.log.Timber

/**
 * Gets barcode updates from the graphic overlay as its listener, and the lifecycle drives the
 * camera: initViews builds the source, onResume starts it, onPause stops it and onDestroy releases
 * it.
 */
class Fragment : BaseFragment<ViewModel>(R.layout.fragment_scan, R.string.auto_scanTitle, null, ViewModel::class.java, true, Analytics.Screen.ScanCard) , BarcodeGraphicTracker.BarcodeUpdateListener {

   private var DEBUG_OPEN_CV_RECT_DETECTION = false
   /**
    * Set only in getDetector; the timer, the UI blocker and the error dialog use it to switch card
    * processing on or off and to read the detected rectangle.
    */
   private var businessCardDetecor: MyDetector? = null

    private var mCameraSource: CameraSource? = null
    private var permissionsAskedOnce = false
    private var shootTimer: CountDownTimer? = null

    /**
     * Holds every raw QR value seen since initViews, accepted or rejected, so that a value is
     * handled once. It is locked because onBarcodeDetected reaches it off the UI thread.
     */
    private var scannedHistory = ArrayList<String>()
    /**
     * Holds QR codes whose connection attempt returned 404. The barcode tracker factory reads this
     * same set through getBadCodes, and the overlay graphic also gets it.
     */
    private var badHistory = HashSet<String>()
    /**
     * The code most recently offered for connection; a later 404 adds it to badHistory.
     */
    private var lastConnectCode: String? = null
    private val REQUEST_SCAN = 101
    /**
     * Request code passed to the Play services error dialog.
     */
    private val RC_HANDLE_GMS = 9001
    /**
     * Countdown length before the automatic shot. With the flag false it is 2500 ms, and it is
     * also the progress bar maximum, so the bar counts in milliseconds.
     */
    val SHOOT_TIMER_MS = if (DEBUG_OPEN_CV_RECT_DETECTION) 60000L else 2500L

    /**
     * Emits whenever the timer ring is shown or hidden, so the outer manual-photo button can be
     * hidden while the countdown runs.
     */
    private val timerVisibility = PublishSubject.create<Boolean>()

    override fun onResume() {
        Timber.w("SCAN - RESUME")
        super.onResume()
        startCameraSource()
    }

    override fun onPause() {
        Timber.w("SCAN - PAUSE")
        stopTimer()
        // The timer is cancelled before the preview stops, so a countdown cannot finish and call
        // takePicture on a stopped camera.
        camera_preview?.stop()
        super.onPause()
    }

    override fun onDestroy() {
        activity.setStatusBarWhite()
        val preview = camera_preview
        // The preview owns the source once started, so it is released through the preview when
        // that view exists, and directly otherwise.
        if (preview != null) preview.release() else mCameraSource?.release()
        activity.keepScreenOn(false)
        super.onDestroy()
    }

    private fun stopTimer() {
        // Going through show() rather than hiding the view directly keeps timerVisibility in step,
        // which brings the manual-photo button back.
        show(timer_progress2, false)
        shootTimer?.cancel()
        // Clearing the field matters: the vCardDetected subscriber treats a null timer as "not
        // running" when it decides to start or stop one.
        shootTimer = null
    }

    private fun startTimer() {
        // The view can be null when a detection event arrives after the layout is gone; in that
        // case no timer is created.
        if (timer_progress2 == null) return
        timer_progress2.setProgress(0f)
        show(timer_progress2, true)

        shootTimer = object : CountDownTimer(SHOOT_TIMER_MS, 20) {
            override fun onTick(millisUntilFinished: Long) {
                val elapsed = SHOOT_TIMER_MS - millisUntilFinished
                // The progress is the elapsed time in ms on a 0..SHOOT_TIMER_MS scale. For
                // example, 500 ms left of 2500 shows 2000 of 2500.
                val progress = (elapsed).toFloat()
                timer_progress2.setProgress(progress)
            }
            override fun onFinish() {
                show(timer_progress2, false)
                Analytics.logEventFirebase(Analytics.FirebaseEventName.scan_take_picture_auto)
                // Passes the detector's frame size and rectangle so manualPhoto can crop; with a
                // null result the whole photo is used.
                manualPhoto(businessCardDetecor?.getDetectedRect())
            }
        }.apply {
            start()
        }
    }

    private fun getReadyShootTimer() {
        timer_progress2.setMax(SHOOT_TIMER_MS.toInt())
        // Starts a countdown on the first true from the repository and cancels it on a false.
        // Repeated trues while a timer runs do not restart it, because the null check gates the
        // start.
        obs += DataRepository.vCardDetected
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
            if (it && shootTimer == null) startTimer()
            if (!it && shootTimer != null) stopTimer()
        }
    }

    private fun show(view: AdCircleProgress, show: Boolean) {
        view.visible(show)
        timerVisibility.onNext(show)
    }

    private fun styleWindow() {
        activity.setStatusBarBlack()
    }

    override fun initViews() {
        styleWindow()

        // Must subscribe before the show() call below, because a PublishSubject does not replay
        // earlier values to late subscribers.
        obs += timerVisibility.subscribe {
            button_manual_photo_outer.visible(!it)
        }

        // Starts with the blocker hidden and, if the detector already exists, card processing on.
        // The detector is built later, in createCameraSource.
        blockUIandStopDetection(false)

        timer_progress2.unfinishedStrokeWidth = requireActivity().dip(4).toFloat()
        timer_progress2.finishedStrokeWidth = requireActivity().dip(4).toFloat()
        timer_progress2.setShowText(false)
        show(timer_progress2, false)

        actionBar.setup("", leftIconOption = AppBarIconOption.CROSS_CLOSE_WHITE {close()}, backgroundColorResource = android.R.color.transparent)

        // The lock matches the one in onBarcodeDetected, since the detector thread may still be
        // delivering codes.
        synchronized(scannedHistory) { scannedHistory.clear() }
        badHistory.clear()

        activity.keepScreenOn(true)

        // Must run before scanMyCardOption is read on the next line, since viewReady gets the
        // navigation arguments.
        viewModel.viewReady(arguments)

        lay_scan_smbs_contact_or_qr.visible(!viewModel.scanMyCardOption)

        button_manual_photo.visible(false)
        button_manual_photo_outer.visible(false)

        // Needs timer_progress2 to exist; it sets the bar maximum before any timer can start.
        getReadyShootTimer()

        card_picker.setOnCardSelectedListener { viewModel.cardSelected(it) }
        viewModel.refreshCards()


        //----scan

        createCameraSource(autoFocus = true, useFlash = false)
        // Needs createCameraSource to have run first, because it enables the detector built there.
        observeOnScanMode()

        testCV(DEBUG_OPEN_CV_RECT_DETECTION)

        //preview fullsize

       setCameraPreviewSize()
    }

    private fun setCameraPreviewSize() {
        // Sizes the preview to the full screen width and the real display height, which include
        // system bars per the helper's name.
        val w = getScreenWidth()
        val h = activity.getRealHeight()
        Timber.w("Set camera preview size: " + w + "x" + h)
        camera_preview.layoutParams.width = w
        camera_preview.layoutParams.height = h
    }

    /**
     * A debug layout that shrinks the preview to 100dp, hides the scan frame and shows the
     * repository's debug bitmaps with switches bound to repository flags.
     */
    fun testCV(test:Boolean) {
        testCVlay.visible(test)
        if (!test) return

        camera_preview.layoutParams.width = requireActivity().dip(100)
        camera_preview.layoutParams.height = requireActivity().dip(100)
        frame_scan.visible(false)

        // Time is counted in tenths of a second, so the surface is redrawn at most once per 100 ms
        // bucket. For example, frames at 12345 ms and 12390 ms both give 123, so the second frame
        // is dropped.
        var lastRefresh = (System.currentTimeMillis() / 100)
        obs += DataRepository.testCVsubject.observeOn(AndroidSchedulers.mainThread()).subscribe {
            val time = (System.currentTimeMillis() / 100)
            if (time > lastRefresh) {
                lastRefresh = time
                testCVsurface.imageBitmap = it
            }
        }

        testCVHough.isChecked = true
        testCVHough.setOnCheckedChangeListener { compoundButton, b -> DataRepository.testCVHough = b }
        testCVDownscale.isChecked = false
        testCVDownscale.setOnCheckedChangeListener { compoundButton, b -> DataRepository.testCVDownscale = b }
        testCVGauss.isChecked = false
        testCVGauss.setOnCheckedChangeListener { compoundButton, b -> DataRepository.testCVGauss = b }



    }

    override fun onBarcodeDetected(barcode: Barcode) {
        // Called from the detector pipeline, so UI work below is posted to the main thread.
        val code = barcode.rawValue

        synchronized(scannedHistory) {
            // The value is recorded before the format check, so a rejected code is also never
            // looked at again until initViews clears the history.
            if (scannedHistory.contains(code)) return

            scannedHistory.add(code)
        }

        // A code is accepted if it looks like a vCard after trimming, or if it contains either of
        // the two substrings; anything else is logged and dropped.
        if (!code.trim().isLikeVCard() && !(code.contains("rapidsq") || code.contains("rapidcard"))) {
            Timber.w("BARCODE READ (BAD - return): " + code)
            return
        }

        val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A 250 ms vibration confirms an accepted code to the user.
        v.vibrate(250)

        Timber.w("BARCODE READ: " + code)


        activity.runOnUiThread { showPossibleConnected(code) }
    }

    fun showPossibleConnected(barcodeData: String) {
        // Without a selected user card nothing is shown and lastConnectCode is left unchanged.
        val userCard = card_picker.currentItem()
        if (userCard == null) {
            Timber.e("ERROR: no user card to connect with")
            return
        }
        lastConnectCode = barcodeData

        // The sheet gets the scanned data and the chosen card's id; its result comes back through
        // connectionAfterScanQR.
        MyBottomSheet(this, contentFragment = com.welrinix.cards.ui.screens.cards.connected.possible.Fragment.newInstance(barcodeData, userCard.id))
            .show()
    }

    @Throws(SecurityException::class)
    private fun startCameraSource() {
        // make sure that the device has play services available.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(FacebookSdk.getApplicationContext())
        // The error dialog is shown, but the method still goes on and tries to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            val dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, RC_HANDLE_GMS)
            dlg.show()
        }

        if (mCameraSource != null) {
            try {
                camera_preview.start(mCameraSource, graphic_overlay)
            } catch (e: IOException) {
                Timber.e("Unable to start camera source.", e)
                mCameraSource?.release()
                mCameraSource = null
            }
        }
    }

    private fun getBadCodes(): HashSet<String> {
        return badHistory
    }

    private fun createCameraSource(autoFocus: Boolean, useFlash: Boolean) {
        graphic_overlay.setBarcodeUpdateListener(this)

        // A barcode detector is created to track barcodes.
        val barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()
        @Suppress("UNCHECKED_CAST")
        val barcodeFactory = BarcodeTrackerFactory(graphic_overlay as GraphicOverlay<BarcodeGraphic>, context).apply { getBadCodes = this@Fragment::getBadCodes }
        barcodeDetector.setProcessor(MultiProcessor.Builder(barcodeFactory).build())

        if (!barcodeDetector.isOperational) {
            // Note: The first time that an app using the barcode or code_scan is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or code_scan.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Timber.w("Detector dependencies are not yet available.")

            // Check for low storage.  If there is low storage,  can't download the native libraries.
            val lowstorageFilter = IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)
            // ACTION_DEVICE_STORAGE_LOW is a sticky broadcast, so registering a null receiver
            // returns the sticky intent while storage is low and null otherwise.
            val hasLowStorage = context?.registerReceiver(null, lowstorageFilter) != null

            if (hasLowStorage) {
                Toast.makeText(requireActivity(), R.string.deprecated_low_storage_error, Toast.LENGTH_LONG).show()
                Timber.e(getString(R.string.deprecated_low_storage_error))

            }
        }

        // The size from the helper is only requested; the camera picks a supported preview size.
        val screen = activity.cameraPreview()

        //cam
        var builder = CameraSource.Builder(context, getDetector(barcodeDetector))
            .setFacing(0)
            .setRequestedPreviewSize(screen.x, screen.y)
            .setRequestedFps(15.0f)

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A null focus mode when autofocus is off leaves the camera's default in place.
            builder = builder.setFocusMode(if (autoFocus) Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE else null)
        }

        mCameraSource = builder
            .setFlashMode(if (useFlash) Camera.Parameters.FLASH_MODE_TORCH else null)
            .build()
    }

    /**
     * Both detectors go into one MultiDetector, so each frame reaches both the card detector and
     * the QR detector.
     */
    private fun getDetector(barcodeDetector: BarcodeDetector): MultiDetector {
        businessCardDetecor = MyDetector()
        @Suppress("UNCHECKED_CAST")
        businessCardDetecor?.setProcessor(MyProcessor(graphic_overlay as GraphicOverlay<BarcodeGraphic>))

        return MultiDetector.Builder().add(businessCardDetecor).add(barcodeDetector).build()
    }

    override fun initActions() {
        flashlight.setOnClickListenerWithLogging { viewModel.clickFlashlight() }
        lay_manual_photo.setOnClickListenerWithLogging {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.scan_take_picture_action)
            manualPhoto() }
    }

    override fun initObservers() {
        viewModel.cards.observe(this, ::observeOnCards)
        viewModel.torchEnabled.observe(this, ::observeOnTorchEnabled)
        viewModel.connectionAfterScanQR.observe(this, ::observeOnConnectionAfterScanQR)
        viewModel.invalidVCardAction.observe(this, ::observeOnInvalidVCard)
        viewModel.businessCard.observe(this, ::observeOnBusinessCard)
    }

    /**
     * While the UI is blocked, business-card processing is off, so no new detection can start the
     * shoot timer.
     */
    private fun blockUIandStopDetection(block: Boolean) {
        if (block) loading_ui_blocker.showAnimated() else loading_ui_blocker.hideAnimated()

        if (block) businessCardDetecor?.disableProcessing() else businessCardDetecor?.enableProcessing()
    }

    private fun observeOnBusinessCard(businessCard: Request<BusinessCard>) {
        val card = businessCard.data
        var commonMessage: Int? = null
        // A finished request with no card is turned into an error, so the error branch and its
        // message handle it.
        if(businessCard.state == DONE && card == null){
            businessCard.state = ERROR
            commonMessage = R.string.auto_cantReadCardAppError
        }
        // A vCard format failure in the response forces the same message; otherwise the message
        // set above is kept, or null.
        commonMessage = if (ErrorUtils.isBusinessCardRecognitionVCardResponseFormatFailure(businessCard.error)) R.string.auto_cantReadCardAppError else commonMessage
        // The UI is blocked only while the request is IN_PROGRESS; it is freed on DONE or ERROR.
        blockUIandStopDetection(businessCard.state == IN_PROGRESS)

        observeOnUiState(businessCard,
            doneAction = { navigateNext(card) },
            errorAction = {
                // pass an empty
                val filePassUnchecked = viewModel.lastProcessedFile

                if (!DataRepository.isConnected()) {
                    // When offline, it skips the dialog and goes on with an empty card made from
                    // the last processed file, so the photo is not lost.
                    navigateNext(BusinessCard.createEmptyFromFile(filePassUnchecked))
                } else {
                    // or show a dialog
                    showScanErrorDialog(filePassUnchecked)
                }
            },
            customErrorMessage = commonMessage
        )
    }

    private fun navigateNext(card: BusinessCard?) {
        // Three routes: go back and leave the card in the repository for the caller, open add/edit
        // as the user's own card, or open add/edit as a scanned card.
        val navigateAndBack = arguments?.getBoolean(ARG_ACTION_SCAN_TO_FIELDS_AND_NAVIGATE_BACK) ?: false

        if (navigateAndBack) {
            DataRepository.lastBusinessCard = card
            close()
        }
        else {

            if (viewModel.scanMyCardOption) {
                nav.navigate(R.id.action_scan_to_addedit,
                    bundleOf(ARG_BUSINESS_CARD to card, ARG_ACTION_SCAN_MY_CARD to true))
            } else {
                nav.navigate(R.id.action_scan_to_addedit,
                    bundleOf(ARG_BUSINESS_CARD to card, ARG_ACTION_SCANNED to true))
            }
        }
    }

    private fun showScanErrorDialog(file: File?) {
        Analytics.logEventFirebase(Analytics.FirebaseEventName.business_card_scan_failed)

        // Detection stays off while the dialog is open. Since the dialog cannot be cancelled, only
        // "try again" turns detection back on, and "save" goes on with an empty card.
        businessCardDetecor?.disableProcessing();  requireActivity().alert {

            titleResource = R.string.auto_errorTitle
            messageResource = R.string.auto_cardWasNotReadAlertTitle

            positiveButton(R.string.auto_save) { navigateNext(BusinessCard.createEmptyFromFile(file)) }

            negativeButton(R.string.auto_tryAgainAction) {
                businessCardDetecor?.enableProcessing()
            }
            isCancelable = false

        }.show()

    }
    

    /**
     * Reads the JPEG bounds first without decoding pixels, then decodes with a power-of-two sample
     * size. For example, 4000x3000 with a 1920x1080 limit goes 1, then 2 (4000 > 3840), then 4, so
     * the decoded bitmap is about 1000x750.
     */
    private fun bitmapFromStream(data: ByteArray, maxDimens: Point): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(ByteArrayInputStream(data), null, options)
        val bw = options.outWidth
        val bh = options.outHeight
        var sample = 1
        do {
            if (bw > maxDimens.x * sample || bh > maxDimens.y * sample) sample *= 2
        } while (bw > maxDimens.x * sample || bh > maxDimens.y * sample)
        val optionsDecode = BitmapFactory.Options()
        optionsDecode.inSampleSize = sample
        val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(data), null, optionsDecode)
        return bitmap
    }

    private fun manualPhoto(crop: Pair<Point, Rect>? = null) {
        mCameraSource?.takePicture(CameraSource.ShutterCallback {
        }, CameraSource.PictureCallback {
            // Without a crop the limit is 1920x1080; with a crop, the detector's frame size is the
            // limit, so the bitmap is roughly at detector scale before scaling.
            var bitmap = bitmapFromStream(it, crop?.first ?: Point(1920, 1080))
            if (crop != null) {
                val fullRes = crop.first
                val detected = crop.second
                // scale the detected rect from detector resolution to the decoded bitmap
                val xrat = bitmap.width.toFloat() / fullRes.x
                val yrat = bitmap.height.toFloat() / fullRes.y
                // The detector's Rect is changed in place. For example, a detector frame 1920 wide
                // and a bitmap 960 wide give xrat 0.5, so left 100 becomes 50.
                detected.left = (detected.left*xrat).toInt()
                detected.right = (detected.right*xrat).toInt()
                detected.top = (detected.top*yrat).toInt()
                detected.bottom = (detected.bottom*yrat).toInt()

                val cx = Math.max(0, detected.left)
                val cy = Math.max(0, detected.top)
                var cw = detected.width()
                var ch = detected.height()
                // Width and height are trimmed to stay inside the bitmap. For example, a bitmap
                // width of 960 with cx 900 and cw 100 gives cw 60.
                if (cx+cw>bitmap.width) cw = bitmap.width-cx
                if (cy+ch>bitmap.height) ch = bitmap.height-cy
                // If the crop is empty, nothing reaches the view model, so no recognition request
                // starts and the UI stays unblocked.
                if (cw < 1 || ch < 1) {
                    Timber.e("BAD CROP POSITION, NO CARD RECOGNITION")
                    return@PictureCallback
                }
                bitmap = Bitmap.createBitmap(bitmap, cx, cy, cw, ch)
            }
            val croppedFile = createTempFile()
            // The torch is turned off before recognition starts, once the photo is taken.
            viewModel.turnFlashlightOff()
            viewModel.cardRead(bitmap, croppedFile)
        })
    }

    /**
     * Puts the screen in card-scan mode: card detection on, QR frame hidden, manual buttons shown
     * and any countdown stopped.
     */
    private fun observeOnScanMode() {
        businessCardDetecor?.enableProcessing()
        frame_qr.hideAnimated()
        button_manual_photo.showAnimated()
        button_manual_photo_outer.showAnimated()
        stopTimer()
    }

    private fun observeOnConnectionAfterScanQR(state: Request<API_Connection>) {
        if (ErrorUtils.is404(state.error)) {
            // A 404 marks the code last sent for connection as bad.
            lastConnectCode?.let { badHistory.add(it) }

            val message = R.string.auto_cantConnectToQRAppError

            // Only the first overlay graphic is updated, and only if it is a BarcodeGraphic.
            val detectText : GraphicOverlay.Graphic? = graphic_overlay.graphics.firstOrNull()
            if (detectText is BarcodeGraphic) detectText.setBadCodes(badHistory)
        }

        if (state.state == DONE) {
            state.data
        }
    }

    private fun observeOnTorchEnabled(enabled: Boolean) {
        // The icon is dimmed to half opacity while the torch is off.
        flashlight.setAlpha(if (enabled) 1f else 0.5f)
        mCameraSource?.setFlashMode(if (enabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF)

    }

    private fun observeOnCards(state: Request<Array<API_Card>>) {
        if (state.state == DONE) {
            // The data is assumed present whenever the state is DONE; a null here throws.
            val cards = state.data!!

            card_picker.setData(cards)
            // Restores the pager position kept in the view model, or the first card if none is
            // stored.
            card_picker.setPosition(viewModel.pagerPosition.value ?: 0)

            // With one card or none, or when scanning the user's own card, there is no card to
            // choose, so the picker and its hint are hidden.
            if (cards.size <= 1 || viewModel.scanMyCardOption) {
                label_hint_connect_as.visible(false)
                card_picker.visible(false)
            }
        }
    }

    /**
     * A toast shows only when the view model posts true.
     */
    private fun observeOnInvalidVCard(alert: Boolean) {
        if (alert) {
            Toast.makeText(requireActivity(), R.string.deprecated_toast_invalid_vcard, Toast.LENGTH_LONG).show()
        }
    }


}
