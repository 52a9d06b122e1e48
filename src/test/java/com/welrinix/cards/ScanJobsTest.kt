package com.welrinix.cards

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Camera
import android.net.ConnectivityManager
import android.util.SparseArray
import android.view.View
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.TextView
import android.app.AlertDialog
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_ServerBCRResult
import com.welrinix.cards.data.models.BusinessCard
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeviceTokenManager
import com.welrinix.cards.data.repository.RecognizedCardMapper
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.main.NavigationFragment
import com.welrinix.cards.ui.screens.cards.main.nocards.NoCardsFragment
import com.welrinix.cards.ui.screens.cards.scan.google.BarcodeGraphic
import com.welrinix.cards.ui.screens.cards.scan.google.BarcodeTrackerFactory
import com.welrinix.cards.ui.screens.cards.scan.google.GraphicOverlay
import com.welrinix.cards.ui.views.MyCardsPager
import com.welrinix.cards.ui.screens.cards.addedit.Fragment as AddEditFragment
import com.welrinix.cards.ui.screens.cards.addedit.ViewModel as AddEditViewModel
import com.welrinix.cards.ui.screens.cards.connected.possible.Fragment as PossibleFragment
import com.welrinix.cards.ui.screens.cards.scan.Fragment as ScanFragment
import com.welrinix.cards.ui.screens.cards.scan.ViewModel as ScanViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubserver.ApiCard
import stubserver.CardKind
import stubserver.CardRec
import stubserver.Cards
import stubserver.ServerState
import stubserver.Store
import stubserver.StubServer
import stubserver.UriFront
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient

/** Scanning (jobs.md C3, C9, D9, D10): paper cards recognised by the stand-in server, QR codes that connect. */
@RunWith(AppTestRunner::class)
@Config(shadows = [ScanJobsTest.CardCamera::class])
class ScanJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Robolectric's camera, whose shutter hands over [picture] as the JPEG (the plain shadow hands over no bytes). */
    @Implements(Camera::class)
    class CardCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            shutter?.onShutter()
            jpeg?.onPictureTaken(picture, null)
        }

        companion object { var picture = ByteArray(0) }
    }

    @Before
    fun setUp() {
        ShadowLog.stream = System.out
        ServerState.reset()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CardCamera.picture = cardJpeg("John Smith", "Senior Developer", "Acme Solutions Ltd", "john.smith@acme.com", "+1 415 555 0123")
    }

    @After
    fun restore() {
        UriFront.reopen()
        App.USE_SERVER_BUSINESS_CARD_RECOGNITION = true
    }

    @Test
    fun myPaperCardScannedFromTheNoCardsScreenBecomesMyCard() {
        val activity = launchLoggedIn()
        AppDriver.waitUntil(what = "no-cards screen") { AppDriver.fragment<NoCardsFragment>(activity) != null }
        AppDriver.click(activity, "big_button_add")
        clickInDialog("option_scan")

        shoot(activity)
        awaitAddEdit(activity, AddEditViewModel.Mode.CREATE_MY_CARD)
        AppDriver.click(activity, "button_action")

        AppDriver.waitUntil(timeoutMs = 30000, what = "my card on the server") { myCards().isNotEmpty() }
        val card = myCards().single()
        assertEquals(listOf("John", "Smith", "Acme Solutions Ltd", "Senior Developer", "john.smith@acme.com", "14155550123"),
            listOf(card.firstName, card.lastName, card.companyName, card.title, card.eMail, card.phones?.firstOrNull()?.number?.filter { it.isDigit() }))
    }

    @Test
    fun aPaperCardScannedOnTheScanTabBecomesAContactWithThePhotoAsMedia() {
        val activity = launchLoggedIn()
        AppDriver.click(activity, "item_scan")

        shoot(activity)
        awaitAddEdit(activity, AddEditViewModel.Mode.CREATE_CONTACT_SCANNED)
        AppDriver.click(activity, "button_action")

        AppDriver.waitUntil(timeoutMs = 30000, what = "contact with media") { myContacts().any { it.media.isNotEmpty() } }
        val contact = myContacts().single()
        val data = synchronized(Store) { Store.cards[contact.contactCardId]!!.data }
        assertEquals(listOf("John", "Smith", "john.smith@acme.com"), listOf(data.firstName, data.lastName, data.eMail))
        assertEquals(1, contact.media.size)
    }

    @Test
    fun aFailedRecognitionGivesAnEmptyCardOfflineAndSaveAnywayOrRetryOnline() {
        val activity = launchLoggedIn()
        AppDriver.click(activity, "item_scan")
        unreachableServer()

        // online (the network is up, the server unreachable): "try again" stays on the scan screen
        shoot(activity)
        confirmError()
        assertEquals(app.getString(R.string.auto_cardWasNotReadAlertTitle), message(latestAlert()!!))
        latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppDriver.idle()
        assertTrue(AppDriver.fragment<ScanFragment>(activity) != null)
        // ... and "save anyway" opens an empty card with the photo
        AppDriver.click(activity, "lay_manual_photo")
        confirmError()
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEmptyScannedCard(activity)

        // offline: an empty card at once
        AppDriver.fragment<AddEditFragment>(activity)!!.nav.navigateUp()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        shoot(activity)
        assertEquals(app.getString(R.string.auto_connectionFailedAppError), confirmError())
        assertEmptyScannedCard(activity)
    }

    @Test
    fun aScannedAppLinkConnectsAndShowsTheCard() {
        val activity = launchWithMyCard()
        val other = othersCard("Ada", "Lovelace")

        // the link as the service writes it: the app takes only URLs with a domain (Patterns.WEB_URL, not "localhost")
        scanCode(activity, "https://cards.example.com/rapidcard/c/${other.token}")

        awaitPossible(activity)
        AppDriver.waitUntil(what = "card shown") { AppDriver.fragment<MyCardsPager.LargeCardFragment>(activity) != null }
        val contact = synchronized(Store) { myContacts().single().let { Store.cards[it.contactCardId]!! } }
        assertEquals(other.id, contact.sourceCardId)
    }

    @Test
    fun aVCardCreatesAContactOrConnectsAndOtherCodesAreRefused() {
        val activity = launchWithMyCard()
        val base = "http://localhost:${StubServer.port}"

        // a vCard without the app's link: a new contact from its fields
        scanCode(activity, vCard("Grace", "Hopper", "https://example.org/grace"))
        AppDriver.waitUntil(what = "contact from vCard") { contactNames().contains("Grace Hopper") }
        ShadowDialog.getLatestDialog()?.dismiss()

        // a vCard with a card link the server made: connects to that card
        val other = othersCard("Alan", "Turing")
        scanCode(activity, vCard("Alan", "Turing", "$base/rapidcard/c/${other.token}"))
        AppDriver.waitUntil(what = "connection from vCard") {
            synchronized(Store) { myContacts().any { Store.cards[it.contactCardId]?.sourceCardId == other.id } }
        }
        ShadowDialog.getLatestDialog()?.dismiss()

        // an app link the server doesn't know: "can't connect"
        scanCode(activity, "$base/rapidcard/c/unknown")
        val label = { awaitPossible(activity).requireView().findViewById<TextView>(R.id.label_error).text.toString() }
        AppDriver.waitUntil(what = "error shown") { label() == app.getString(R.string.auto_cantConnectToQRAppError) }
        ShadowDialog.getLatestDialog()?.dismiss()

        // a code from elsewhere: no sheet, nothing sent
        AppDriver.idle()
        scanCode(activity, "https://example.com/somewhere")
        assertTrue(possibleFragments(activity).none { it.isResumed })
        assertEquals(2, myContacts().size)
    }

    @Test
    fun theFlagsPickTheRecognitionPathAndTheResultBecomesABusinessCard() {
        launchLoggedIn()
        val file = File.createTempFile("scan", ".jpg").apply { writeBytes(CardCamera.picture) }
        val bitmap = android.graphics.BitmapFactory.decodeFile(file.path)

        // both flags on: the server recognises the card
        val viaServer = ScanViewModel()
        viaServer.cardRead(bitmap, file)
        AppDriver.waitUntil(timeoutMs = 30000, what = "server recognition") { viaServer.businessCard.value?.data != null }
        val card = viaServer.businessCard.value!!.data!!
        assertEquals(listOf("John Smith", "john.smith@acme.com", file.absolutePath, 0),
            listOf(card.formattedName, card.emails.single(), card.imageFileName, card.imageRotation))
        assertEquals("Acme Solutions Ltd", card.getCardRef()!!.companyName)

        // server recognition off: the on-device ABBYY reader, which isn't there
        App.USE_SERVER_BUSINESS_CARD_RECOGNITION = false
        val onDevice = ScanViewModel()
        onDevice.cardRead(bitmap, file)
        AppDriver.waitUntil(what = "on-device failure") { onDevice.businessCard.value?.error != null }
        assertTrue(onDevice.businessCard.value!!.error!!.contains("ABBYY"))
        assertEquals(file, onDevice.lastProcessedFile)

        // the server's rotation and the ABBYY XML's rotation words
        val rotated = RecognizedCardMapper<API_ServerBCRResult, BusinessCard>(file)
            .apply(API_ServerBCRResult(90, API_Card(firstName = " Ada\\n ")))
        assertEquals(listOf(90, "Ada"), listOf(rotated.imageRotation, rotated.formattedName))
        fun abby(rotation: String) = BusinessCard.fromABBYxml(
            "<document><businessCard imageRotation=\"$rotation\"><field type=\"Name\"><value>Ada King</value></field>" +
                "<field type=\"Mobile\"><value>+44 20 7946 0000</value></field><field type=\"Email\"><value>ada@example.org</value></field>" +
                "</businessCard></document>", file)
        assertEquals(listOf(270, 90, 0, 180), listOf("clockwise", "counterclockwise", "noRotation", "upsideDown").map { abby(it).imageRotation })
        val parsed = abby("noRotation")
        assertEquals(listOf("Ada King", "+44 20 7946 0000", "ada@example.org"), listOf(parsed.formattedName, parsed.phones.single(), parsed.emails.single()))
        // a field without a value spoils the whole result
        assertEquals("<error>", BusinessCard.fromABBYxml("<document><businessCard imageRotation=\"noRotation\">" +
            "<field type=\"Name\"><value>Ada King</value></field><field type=\"Email\"/></businessCard></document>", file).formattedName)
    }

    // ---- helpers

    /** The app started by a user who logged in on this device before (a logged-out device is sent to onboarding, StartTest). */
    private fun launchLoggedIn(myCard: Boolean = false): Activity {
        DataRepository.deviceToken = ServerApi.loggedInDevice("me@example.com")
        if (myCard) ServerApi.call("POST", "cards", DataRepository.deviceToken, """{"firstName":"Me","lastName":"Myself","eMail":"me@example.com"}""")
        DataRepository.loggedIn = true
        val activity = AppDriver.launch().get()
        AppDriver.waitUntil(what = "main screen") { AppDriver.fragment<NavigationFragment>(activity) != null }
        return activity
    }

    /** Logged in, with a card of mine in the app (to connect as), on the scan screen. */
    private fun launchWithMyCard(): Activity {
        val activity = launchLoggedIn(myCard = true)   // made before the start, so the app's first load brings it
        AppDriver.waitUntil(what = "my card in Room") { DB_MainThread.cardsDAO().getAllMy().blockingGet().isNotEmpty() }
        AppDriver.click(activity, "item_scan")
        val scan = awaitScan(activity)
        AppDriver.waitUntil(what = "card picker") { scan.requireView().findViewById<MyCardsPager>(R.id.card_picker).currentItem() != null }
        return activity
    }

    private fun awaitScan(activity: Activity): ScanFragment {
        AppDriver.waitUntil(what = "scan screen") { AppDriver.fragment<ScanFragment>(activity) != null }
        return AppDriver.fragment<ScanFragment>(activity)!!
    }

    /** On the scan screen: the device makes the preview's surface (the camera opens), then the shutter is pressed. */
    private fun shoot(activity: Activity) {
        val scan = awaitScan(activity)
        val preview = scan.requireView().findViewById<ViewGroup>(R.id.camera_preview)
        val surface = (0 until preview.childCount).map { preview.getChildAt(it) }.filterIsInstance<SurfaceView>().single()
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        AppDriver.idle()
        assertTrue("camera previewing", shadowOf(openedCamera(scan)).isPreviewing)
        AppDriver.click(activity, "lay_manual_photo")
    }

    private fun openedCamera(scan: ScanFragment): Camera {
        val source = ScanFragment::class.java.getDeclaredField("mCameraSource").apply { isAccessible = true }.get(scan)
        return source.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(source) as Camera
    }

    /** A QR code seen by the camera: the barcode detector's processor hands it to the project's trackers. */
    private fun scanCode(activity: Activity, text: String) {
        val scan = awaitScan(activity)
        @Suppress("UNCHECKED_CAST")
        val overlay = scan.requireView().findViewById<GraphicOverlay<BarcodeGraphic>>(R.id.graphic_overlay)
        val processor = MultiProcessor.Builder(BarcodeTrackerFactory(overlay, activity)).build()
        val barcode = Barcode().apply { rawValue = text; displayValue = text; format = Barcode.QR_CODE }
        processor.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply { put(0, barcode) }, null, true))
        AppDriver.idle()
    }

    private fun possibleFragments(activity: Activity) = AppDriver.fragments(activity).filterIsInstance<PossibleFragment>()

    private fun awaitPossible(activity: Activity): PossibleFragment {
        AppDriver.waitUntil(what = "connect sheet") { possibleFragments(activity).any { it.isResumed } }
        return possibleFragments(activity).last { it.isResumed }
    }

    private fun awaitAddEdit(activity: Activity, mode: AddEditViewModel.Mode): AddEditFragment {
        AppDriver.waitUntil(timeoutMs = 30000, what = "add/edit screen") { AppDriver.fragment<AddEditFragment>(activity) != null }
        val addedit = AppDriver.fragment<AddEditFragment>(activity)!!
        assertEquals(mode, addedit.viewModel.mode.value)
        return addedit
    }

    private fun assertEmptyScannedCard(activity: Activity) {
        val addedit = awaitAddEdit(activity, AddEditViewModel.Mode.CREATE_CONTACT_SCANNED)
        val card = addedit.requireArguments().getSerializable(com.welrinix.base.ARG_BUSINESS_CARD) as BusinessCard
        assertEquals("", card.formattedName)
        assertNull(card.getCardRef())
        assertTrue(File(card.imageFileName!!).length() > 0)
        AppDriver.waitUntil(what = "photo shown") { addedit.view?.findViewById<View>(R.id.button_change_photo)?.visibility == View.VISIBLE }
    }

    /** The error alert of the failed request; its OK goes on to what the scan screen does next. Returns its message. */
    private fun confirmError(): String {
        val notRead = app.getString(R.string.auto_cardWasNotReadAlertTitle)
        AppDriver.waitUntil(timeoutMs = 30000, what = "error alert") {
            latestAlert()?.let { it.isShowing && title(it) == app.getString(R.string.auto_errorTitle) && message(it) != notRead } == true
        }
        val alert = latestAlert()!!
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        return message(alert)
    }

    private fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun message(alert: AlertDialog) = shadowOf(alert).message.toString()

    private fun title(alert: AlertDialog) = shadowOf(alert).title.toString()

    private fun clickInDialog(idName: String) {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        AppDriver.waitUntil(what = "dialog with $idName") { ShadowDialog.getLatestDialog()?.findViewById<android.view.View>(id) != null }
        val view = ShadowDialog.getLatestDialog().findViewById<android.view.View>(id)
        (view.findViewById<android.view.View>(R.id.lay_button) ?: view).performClick() // a BigButton takes clicks on its lay_button
        AppDriver.idle()
    }

    /** The server stops answering: no new connections, and the app's kept-alive ones are gone. */
    private fun unreachableServer() {
        UriFront.close()
        (DataRepository.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool().evictAll()
    }

    private fun myUserId(): Int = ServerState.userIdOf(DeviceTokenManager.deviceToken!!)!!

    private fun myCards() = synchronized(Store) { Store.cards.values.filter { it.ownerId == myUserId() && it.kind == CardKind.MY }.map { it.data } }

    private fun myContacts() = synchronized(Store) { Store.connections.values.filter { it.ownerId == myUserId() } }

    private fun contactNames() = synchronized(Store) {
        myContacts().mapNotNull { Store.cards[it.contactCardId]?.data?.let { d -> "${d.firstName} ${d.lastName}" } }
    }

    private fun othersCard(first: String, last: String): CardRec = synchronized(Store) {
        val id = Store.newCardId()
        val token = Cards.newToken()
        CardRec(id, Store.newUser().id, CardKind.MY, ApiCard(id = id, firstName = first, lastName = last), token = token)
            .also { Store.cards[id] = it; Store.tokens[token] = id }
    }

    private fun vCard(first: String, last: String, url: String) =
        "BEGIN:VCARD\r\nVERSION:3.0\r\nN:$last;$first;;;\r\nFN:$first $last\r\nEMAIL:${first.lowercase()}@example.org\r\nURL:$url\r\nEND:VCARD\r\n"

    /** A paper card, photographed: black text, large and clear, on white. */
    private fun cardJpeg(vararg lines: String): ByteArray {
        val image = BufferedImage(1600, 900, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 72)
        lines.forEachIndexed { i, line -> g.drawString(line, 100, 150 + i * 150) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
