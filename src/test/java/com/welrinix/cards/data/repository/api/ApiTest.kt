/*
 * Calls the app's Retrofit API interfaces directly over HTTP against the StubServer, with no
 * Android runtime involved. The companion starts the server once per class, holds a Gson set up
 * like the app's, and offers helpers that draw JPEGs in memory and unwrap HTTP errors. Each inner
 * Device stands for one install: it owns an OkHttp client that adds its token as a Device header
 * and a Retrofit instance that creates all the API interfaces, so several devices can act as
 * different users in one test. The server state is reset before each test, and a device is
 * registered before any call that needs a user.
 */
package com.welrinix.cards.data.repository.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Device
import com.welrinix.cards.data.models.API_Phone
import com.welrinix.cards.data.models.API_SimpleEvent
import com.welrinix.cards.utils.DateDeserializer
import com.welrinix.cards.utils.ErrorUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import retrofit2.Retrofit
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import stubserver.ServerState
import stubserver.StubServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The app's Retrofit interfaces against the stand-in server (stubs/server), built as DataRepository
 * builds them: Scalars before Gson, the app's Gson settings, RxJava2 call adapters. Plain JUnit: the
 * interfaces and models load without Android. DataRepository's AuthInterceptor reads the token
 * through DataRepository (App.context), so each device here adds its Device header itself.
 */
class ApiTest {

    companion object {
        /**
         * Set once by startServer. base reads it each time it is used, so every Device built after
         * the server has started points at the right port.
         */
        private var port = 0
        private val base get() = "http://localhost:$port"

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Headless mode lets java.awt draw the test JPEGs without a display. It is set here,
            // before drawJpeg first touches AWT.
            System.setProperty("java.awt.headless", "true")
            StubServer.ensureStarted()
            // The port is read only after ensureStarted has returned.
            port = StubServer.port
        }

        /** As DataRepository builds it. */
        val gson: Gson = GsonBuilder()
            .serializeNulls()
            .setLenient()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .registerTypeAdapter(Date::class.java, DateDeserializer())
            .create()

        /** A JPEG drawn with java.awt: lines of black text on white. */
        fun drawJpeg(vararg lines: String, width: Int = 1200, lineHeight: Int = 80): ByteArray {
            // The height is an 80-pixel margin plus one lineHeight per line: five lines at the
            // default 80 make an image 480 pixels tall.
            val img = BufferedImage(width, 80 + lines.size * lineHeight, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color.WHITE
            g.fillRect(0, 0, img.width, img.height)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = Color.BLACK
            g.font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            // Baselines start at y=100 and step down by lineHeight, so with the defaults the fifth
            // line's baseline is at 420, inside the 480-pixel image.
            lines.forEachIndexed { i, line -> g.drawString(line, 60, 100 + i * lineHeight) }
            g.dispose()
            // JPEG encoding is lossy, but the image tests only compare the bytes that were
            // uploaded with the bytes the server serves, never with the drawn picture.
            return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }

        fun jpegBody(bytes: ByteArray): RequestBody = RequestBody.create(MediaType.parse("image/jpeg"), bytes)

        /** The HttpException of a failed call: the adapter's is a checked exception, so blockingGet wraps it. */
        fun httpError(call: () -> Unit): HttpException {
            // Returns the HttpException whether it is thrown directly or arrives as the cause of a
            // RuntimeException, which is how blockingGet and blockingAwait rethrow checked
            // exceptions. Any other failure passes through unchanged.
            try {
                call()
            } catch (e: HttpException) {
                return e
            } catch (e: RuntimeException) {
                (e.cause as? HttpException)?.let { return it }
                throw e
            }
            // fail always throws. The AssertionError after it gives the function a final throw, so
            // Kotlin accepts the function without a return.
            fail("the call succeeded")
            throw AssertionError()
        }
    }

    /** One app install: its own client, with the Device header that AuthInterceptor would add. */
    inner class Device {
        /**
         * Volatile, so a token written by register is seen by the interceptor on whatever thread
         * runs the request.
         */
        @Volatile
        var token: String? = null

        /**
         * Every request carries a Device header. Before register, a placeholder text is sent,
         * which the server treats as an unknown device, as the first isLoggedIn check in
         * devicesAndUserLoginByEmailCode shows.
         */
        val http: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().addHeader("Device", token ?: "<<null>>").build())
            }
            .readTimeout(150, TimeUnit.SECONDS)
            .build()

        /**
         * Scalars comes first, so String responses such as the device token and image paths are
         * read as plain text. Gson handles the model types. All relative paths resolve under
         * /api/v1/u/.
         */
        private val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("$base/api/v1/u/")
            .client(http)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        /**
         * All these interfaces share the one client, so each of them sends this Device's header.
         */
        val devices: DeviceAPI = retrofit.create(DeviceAPI::class.java)
        val login: LoginAPI = retrofit.create(LoginAPI::class.java)
        val cards: CardAPI = retrofit.create(CardAPI::class.java)
        val connect: ConnectAPI = retrofit.create(ConnectAPI::class.java)
        val contacts: ContactAPI = retrofit.create(ContactAPI::class.java)
        val events: EventAPI = retrofit.create(EventAPI::class.java)
        val organizers: OrganizerAPI = retrofit.create(OrganizerAPI::class.java)
        val schedule: ScheduleAPI = retrofit.create(ScheduleAPI::class.java)
        val actions: ActionAPI = retrofit.create(ActionAPI::class.java)

        /**
         * Registers this install and keeps the returned token, so every later call of this Device
         * acts as its user. Returning this lets Device().register() be chained.
         */
        fun register(): Device {
            token = devices.registerDevice(
                API_Device(type = "Android", osVersion = "13", appVersion = "1.0", userLocale = "en_US", brand = "Test")
            ).blockingGet()
            return this
        }

        /**
         * Each card gets a company built from the last name and exactly one mobile phone;
         * cardsCrudImagesAndRecognition checks that single phone.
         */
        fun newCard(first: String, last: String, email: String): API_Card =
            cards.createCard(API_Card(firstName = first, lastName = last, eMail = email, companyName = "$last Labs",
                phones = arrayOf(API_Phone("Mobile", "+1 555 0100")))).blockingGet()

        /** GET on a path of the server (files, links), outside the API. */
        fun get(path: String): okhttp3.Response =
            http.newCall(Request.Builder().url(if (path.startsWith("http")) path else base + path).build()).execute()

        /** App.CODE_LENGTH (6) and the "00:00" offset are passed, so no App default is evaluated. */
        fun code(cardId: Int): Int = connect.getConnectionCode(cardId, false, 6).blockingGet()
    }

    /**
     * Runs before every test, so server data from one test never reaches the next.
     */
    @Before
    fun reset() = ServerState.reset()

    @Test
    fun devicesAndUserLoginByEmailCode() {
        val a = Device()
        val config = a.devices.getConfig().blockingGet()
        // The config's link template points at rapidcard links and holds a {token} placeholder for
        // the card's token.
        assertTrue(config.connectionUrlTemplate!!.contains("rapidcard") && config.connectionUrlTemplate!!.contains("{token}"))

        // The token is still unset here, so the header carries the placeholder.
        assertFalse(a.login.isLoggedIn().blockingGet())   // no known device
        a.register()
        assertTrue(a.token!!.isNotBlank())
        a.devices.updateDevice(API_Device(type = "Android", osVersion = "14", appVersion = "1.1")).blockingAwait()
        a.devices.updatePushToken(RequestBody.create(MediaType.parse("application/json"), "\"fcm-1\"")).blockingAwait()
        // Registering alone gives the device an anonymous user: the device is known but not logged
        // in, yet it already has a user id, and that id must match the server's own mapping of the
        // token.
        assertFalse(a.login.isLoggedIn().blockingGet())   // a known device, its user anonymous (skipped sign-in)
        val anonymousId = a.login.getUserId().blockingGet()
        assertEquals(ServerState.userIdOf(a.token!!), anonymousId)

        val email = "Ann.Lee@example.com"
        // The code is requested with the type and the address and no secret. loginCode then reads
        // from the server state the code that was sent.
        val sent = a.login.requestConfirmationCodeNoSecret(LoginAPI.Type.EMAIL.toString(), email).blockingGet()
        assertTrue(sent.isNotBlank())
        // Confirming turns the same anonymous user into a logged-in one, so the user id does not
        // change.
        a.login.confirmCode(ServerState.loginCode(email)!!).blockingAwait()
        assertTrue(a.login.isLoggedIn().blockingGet())
        assertEquals(anonymousId, a.login.getUserId().blockingGet())

        // a second device with the same e-mail becomes the same user, and takes its card along
        val b = Device().register()
        val cardB = b.newCard("bo", "Gray", "bo@example.com")
        // This address differs from the first one only in letter case, and loginCode is looked up
        // in lower case, so the server compares addresses without regard to case. b then becomes
        // a's user, and b's card shows up among a's cards.
        b.login.requestConfirmationCodeNoSecret(LoginAPI.Type.EMAIL.toString(), "ann.lee@EXAMPLE.com").blockingGet()
        b.login.confirmCode(ServerState.loginCode("ann.lee@example.com")!!).blockingAwait()
        assertEquals(anonymousId, b.login.getUserId().blockingGet())
        assertTrue(a.cards.getCards().blockingGet().any { it.id == cardB.id })

        // social login (LinkedIn type, with a secret), then logout gives a fresh anonymous user
        b.login.logout().blockingAwait()
        assertFalse(b.login.isLoggedIn().blockingGet())
        assertNotEquals(anonymousId, b.login.getUserId().blockingGet())
        b.login.requestConfirmationCodeWithSecret(LoginAPI.Type.LINKEDIN.toString(), "li-42", "secret").blockingAwait()
        assertTrue(b.login.isLoggedIn().blockingGet())
    }

    @Test
    fun cardsCrudImagesAndRecognition() {
        val a = Device().register()
        val card = a.newCard("ann", "Lee", "ann@example.com")
        // A new card has a positive id, is marked as the user's own card, gets rapidcard
        // connection and exchange links, and keeps the one phone that newCard gave it.
        assertTrue(card.id > 0)
        assertEquals(true, card.isMyCard)
        assertTrue(card.connectionUrl!!.contains("rapidcard") && card.exchangeUrl!!.contains("rapidcard"))
        assertEquals("+1 555 0100", card.phones.single().number)
        assertEquals(listOf(card.id), a.cards.getCards().blockingGet().map { it.id })

        card.title = "CTO"
        assertEquals("CTO", a.cards.updateCard(card.id, card).blockingGet().title)
        assertEquals("CTO", a.cards.getCard(card.id).blockingGet().title)

        // image: upload, serve, delete
        val bytes = drawJpeg("photo")
        // The upload answers with a path under /files/. That path becomes the card's image and
        // serves exactly the uploaded bytes as image/jpeg. Deleting the image sets the field to
        // null, and the path then answers 404.
        val path = a.cards.updateImage(card.id, jpegBody(bytes)).blockingGet()
        assertTrue(path, path.startsWith("/files/"))
        assertEquals(path, a.cards.getCard(card.id).blockingGet().image)
        a.get(path).use {
            assertEquals(200, it.code())
            assertEquals("image/jpeg", it.header("Content-Type"))
            assertArrayEquals(bytes, it.body()!!.bytes())
        }
        a.cards.deleteImage(card.id).blockingAwait()
        assertNull(a.cards.getCard(card.id).blockingGet().image)
        a.get(path).use { assertEquals(404, it.code()) }

        // recognition: tesseract on a drawn card
        val scan = drawJpeg("Maria Gonzalez", "Sales Manager", "Acme Solutions Ltd", "maria.gonzalez@acme.com", "+1 415 555 0199")
        // The language list is sent as a bracketed string, with a random id for the request. Only
        // the e-mail is compared exactly, in lower case; the name is only checked to contain the
        // last name somewhere, because recognition of drawn text may differ in case and in how the
        // name is split.
        val result = a.cards.recognizeABBY("[English]", UUID.randomUUID().toString(), jpegBody(scan)).blockingGet()
        assertEquals("maria.gonzalez@acme.com", result.card.eMail?.lowercase())
        assertTrue(listOfNotNull(result.card.firstName, result.card.lastName).joinToString(" ").contains("Gonzalez"))

        a.cards.deleteCard(card.id).blockingAwait()
        assertEquals(0, a.cards.getCards().blockingGet().size)
        // Once the card is deleted, the list is empty and getCard fails with a 404, which
        // httpError takes out of its wrapper.
        assertEquals(404, httpError { a.cards.getCard(card.id).blockingGet() }.code())
    }

    @Test
    fun connectByCodeUrlAndEmail() {
        val a = Device().register()
        val b = Device().register()
        val cardA = a.newCard("ann", "Lee", "ann@example.com")
        val cardB = b.newCard("bo", "Gray", "bo@example.com")

        val code = a.code(cardA.id)
        // Connection codes are six digits, from 100000 to 999999.
        assertTrue("$code", code in 100000..999999)
        // b connects its card with a's code. The connection is of NUMBER type, its contact is a's
        // card, and each side then sees the other in its contacts.
        val conn = b.connect.connectByCode(cardB.id, code, "00:00").blockingGet()
        assertEquals(API_Connection.ConnectionType.NUMBER.id, conn.connectionType)
        assertEquals("Lee", conn.contact!!.lastName)
        assertEquals(conn.contact!!.id, conn.contact_id)
        assertEquals(listOf("Lee"), b.contacts.getAll().blockingGet().map { it.contact?.lastName })
        assertEquals(listOf("Gray"), a.contacts.getAll().blockingGet().map { it.contact?.lastName })

        // by the card's link (as scanned from its QR code)
        val c = Device().register()
        val cardC = c.newCard("cy", "Park", "cy@example.com")
        // Connecting by a card's URL is recorded as QR_CODE type, and a then has two contacts.
        val byUrl = c.connect.connectByUrl(cardC.id, cardA.connectionUrl!!).blockingGet()
        assertEquals(API_Connection.ConnectionType.QR_CODE.id, byUrl.connectionType)
        assertEquals("Lee", byUrl.contact!!.lastName)
        assertEquals(setOf("Gray", "Park"), a.contacts.getAll().blockingGet().map { it.contact?.lastName }.toSet())
        // Fetched over plain HTTP, the card link answers with a body that holds a vCard-style
        // EMAIL line with the card's address.
        a.get(cardA.connectionUrl!!).use { assertTrue(it.body()!!.string().contains("EMAIL:ann@example.com")) }

        // by e-mail: a typed-in contact
        val byEmail = a.connect.connectByEmail(cardA.id, "Dan Roe", "dan@example.com").blockingGet()
        assertEquals("dan@example.com", byEmail.contact!!.eMail)
        assertEquals("Dan", byEmail.contact!!.firstName)
        assertEquals(3, a.contacts.getAll().blockingGet().size)
    }

    @Test
    fun contactsListGetUpdateBadgeAndMedia() {
        val a = Device().register()
        val b = Device().register()
        val cardA = a.newCard("ann", "Lee", "ann@example.com")
        val cardB = b.newCard("bo", "Gray", "bo@example.com")
        // This one code connection gives a exactly one contact, which the following checks rely
        // on.
        b.connect.connectByCode(cardB.id, a.code(cardA.id), "00:00").blockingGet()

        val list = a.contacts.getAll().blockingGet()
        assertEquals(1, list.size)
        val contact = a.contacts.get(list[0].id).blockingGet()
        assertEquals("Gray", contact.contact!!.lastName)

        contact.description = "met at the summit"
        contact.contact!!.title = "Boss"
        val updated = a.contacts.update(contact).blockingGet()
        assertEquals("met at the summit", updated.description)
        assertEquals("Boss", updated.contact!!.title)
        // The title set on a's contact stays in a's copy; b's own card still has no title.
        assertNull(b.cards.getCard(cardB.id).blockingGet().title) // a's copy, not b's card

        // The new connection counts once on a's badge, and resetBadgeCount brings the count to
        // zero.
        assertEquals(1, a.contacts.getBadgeCount().blockingGet())
        a.contacts.resetBadgeCount().blockingAwait()
        assertEquals(0, a.contacts.getBadgeCount().blockingGet())

        // Attaching media to a contact stores the file under /files/ and lists it on that contact.
        val item = a.contacts.attachMedia(contact.id, jpegBody(drawJpeg("note"))).blockingGet()
        assertTrue(item.media!!.url!!.startsWith("/files/"))
        assertEquals(listOf(item.id), a.contacts.get(contact.id).blockingGet().media!!.map { it.id })
        a.get(item.media!!.url!!).use { assertEquals(200, it.code()) }
        a.contacts.deleteMedia(contact.id, item.id).blockingAwait()
        assertNull(a.contacts.get(contact.id).blockingGet().media) // none left: null, as for a contact that never had any

        // typed in by hand, then deleted by an id list
        val manual = a.contacts.createManual(API_Connection(contact = API_Card(firstName = "Eve", eMail = "eve@example.com"))).blockingGet()
        assertEquals("Eve", manual.contact!!.firstName)
        assertEquals(2, a.contacts.getAll().blockingGet().size)
        // delete takes the ids as a bracketed list inside a string, here with one id. Only the
        // contact made by code is left.
        a.contacts.delete("[${manual.id}]").blockingAwait()
        assertEquals(listOf(contact.id), a.contacts.getAll().blockingGet().map { it.id })
    }

    @Test
    fun eventsOrganizersScheduleAndActionDo() {
        val a = Device().register()
        val cardA = a.newCard("ann", "Lee", "ann@example.com")
        val (upcoming1, upcoming2, past) = ServerState.seedEventIds.sorted() // 501, 502 upcoming; 503 past

        val upcoming = a.events.getUpcoming().blockingGet().map { it.id }
        assertTrue("$upcoming", upcoming.containsAll(listOf(upcoming1, upcoming2)) && past !in upcoming)
        assertEquals(0, a.events.getMy().blockingGet().size)

        a.events.follow(upcoming1).blockingAwait()
        assertEquals(listOf(upcoming1), a.events.getMy().blockingGet().map { it.id })
        a.events.unfollow(upcoming1).blockingAwait()
        assertEquals(0, a.events.getMy().blockingGet().size)

        // The invitation code of the second upcoming event subscribes the user to it, and it
        // becomes the only event in getMy.
        val byCode = a.events.subscribeByCode(ServerState.invitationCode(upcoming2)!!).blockingGet()
        assertEquals(upcoming2, byCode.id)
        assertEquals(listOf(upcoming2), a.events.getMy().blockingGet().map { it.id })
        val event = a.events.get(upcoming1).blockingGet()
        assertNotNull(event.title)
        assertTrue(event.invitationUrl!!.contains("rapidcard"))

        // organizers
        val orgId = ServerState.seedOrganizerIds.first()
        assertTrue(a.organizers.getAll().blockingGet().map { it.id }.containsAll(ServerState.seedOrganizerIds))
        // get also takes a bracketed id list and returns just the organizers it names.
        assertEquals(listOf(orgId), a.organizers.get("[$orgId]").blockingGet().map { it.id })
        a.organizers.follow(orgId).blockingAwait()
        // Following an organizer adds it to the contacts as a followed entry and takes it out of
        // the suggestions. Unfollowing leaves no followed contact.
        assertTrue(a.contacts.getAll().blockingGet().any { it.follow && it.contact?.id == orgId })
        assertTrue(a.organizers.getSuggested().blockingGet().none { it.id == orgId })
        a.organizers.unfollow(orgId).blockingAwait()
        assertTrue(a.contacts.getAll().blockingGet().none { it.follow })
        assertTrue(a.events.getEventsForOganizer(event.organizerId!!).blockingGet().any { it.id == upcoming1 })

        // schedule items: rating and check-in
        val (item1, item2) = ServerState.scheduleItemIds(upcoming1)
        // rate returns the stored rating, compared here with a tolerance of 0.001.
        assertEquals(0.8f, a.schedule.rate(item1, 0.8f).blockingGet().lastRating!!, 0.001f)
        a.schedule.checkIn(item1).blockingAwait()
        // getRatingInfo answers in the order of the ids asked for. The second item was never
        // rated, so its rating is null.
        val status = a.schedule.getRatingInfo("[$item1,$item2]").blockingGet()
        assertEquals(listOf(item1, item2), status.map { it.itemId })
        assertTrue(status[0].checkedIn)
        assertEquals(0.8f, status[0].lastRating!!, 0.001f)
        assertNull(status[1].lastRating)
        a.schedule.checkOut(item1).blockingAwait()
        assertFalse(a.schedule.getRatingInfo("[$item1]").blockingGet()[0].checkedIn)

        // a simple event of one's own (organizer: one's card)
        val simple = API_SimpleEvent(title = "Team lunch", startDate = "2027-03-10T00:00:00", startTime = "12:00",
            endTime = "13:30", timeZoneCode = "Europe/Berlin", organizerId = cardA.id)
        // The event's day and startTime are merged: the created event's startDate begins with that
        // day followed by 12:00, and the card is kept as its organizer.
        val created = a.events.createUserEvent(simple).blockingGet()
        assertEquals("Team lunch", created.title)
        assertEquals(cardA.id, created.organizerId)
        assertTrue(created.startDate!!.startsWith("2027-03-10T12:00"))
        assertTrue(a.events.getMy().blockingGet().any { it.id == created.id })
        assertEquals("Team dinner", a.events.updateUserEvent(created.id, simple.copy(id = created.id, title = "Team dinner")).blockingGet().title)
        assertTrue(a.events.updateLogo(created.id, jpegBody(drawJpeg("logo"))).blockingGet().startsWith("/files/"))
        // getMySimple lists the user's own event, not the seeded event the user subscribed to
        // earlier.
        assertEquals(listOf(created.id), a.events.getMySimple().blockingGet().map { it.id })
        a.events.deleteUserEvent(created.id).blockingAwait()
        assertTrue(a.events.getMy().blockingGet().none { it.id == created.id })

        // action/do on links: an event, someone's card, one's own card
        val pastEvent = a.events.getAllWithIds("[$past]").blockingGet().single()
        // Acting on a past event's invitation link follows that event, asks the app to refresh its
        // events, and puts the focus on the event.
        val onEvent = a.actions.performActionDo(pastEvent.invitationUrl!!).blockingGet()
        assertTrue(onEvent.needRefreshEvents())
        assertEquals(past, onEvent.focus!!.id)
        assertTrue(a.events.getMy().blockingGet().any { it.id == past })

        val b = Device().register()
        val cardB = b.newCard("bo", "Gray", "bo@example.com")
        // Acting on another user's card link connects the two users both ways and asks the app to
        // refresh its contacts; focus holds the id of a's new contact.
        val onCard = a.actions.performActionDo(cardB.connectionUrl!!).blockingGet()
        assertTrue(onCard.needRefreshContacts())
        assertEquals("Gray", a.contacts.get(onCard.focus!!.id).blockingGet().contact!!.lastName)
        assertTrue(b.contacts.getAll().blockingGet().any { it.contact?.lastName == "Lee" })

        // Acting on one's own exchange link asks the app to refresh its cards and puts the focus
        // on that card.
        val onOwn = a.actions.performActionDo(cardA.exchangeUrl!!).blockingGet()
        assertTrue(onOwn.needRefreshCards())
        assertEquals(cardA.id, onOwn.focus!!.id)
    }

    /** The errors the app reads (ErrorUtils.is404 / is400 on the error's message). */
    @Test
    fun errorsTheAppHandles() {
        val a = Device().register()
        val cardA = a.newCard("ann", "Lee", "ann@example.com")
        val real = a.code(cardA.id)
        // wrong differs from the real code and stays six digits: at the top of the range it wraps
        // to 100000 instead of going to 1000000.
        val wrong = if (real == 999999) 100000 else real + 1

        // a wrong connection code: the share/enter screens clear the digits on 400 or 404
        val b = Device().register()
        val cardB = b.newCard("bo", "Gray", "bo@example.com")
        // The server may reject a wrong code with 400 or 404. The app's ErrorUtils reads either
        // one from the message, so the test accepts both.
        val e1 = httpError { b.connect.connectByCode(cardB.id, wrong, "00:00").blockingGet() }
        assertTrue(e1.message, e1.code() in listOf(400, 404) && (ErrorUtils.is404(e1.message) || ErrorUtils.is400(e1.message)))
        // The same holds when connecting by code without a card.
        val e1b = httpError { b.connect.connectByCodeNoCard(wrong, "00:00").blockingGet() }
        assertTrue(e1b.message, ErrorUtils.is404(e1b.message) || ErrorUtils.is400(e1b.message))

        // a wrong event code: the enter-code screen says "event not found" on 404
        val e2 = httpError { a.events.subscribeByCode("NOSUCH").blockingGet() }
        assertEquals(404, e2.code())
        assertTrue(e2.message, ErrorUtils.is404(e2.message))

        // an unknown contact: 404 (and a link to nobody's card, as the scanner's path reads it)
        val e3 = httpError { a.contacts.get(999999).blockingGet() }
        assertEquals(404, e3.code())
        assertTrue(ErrorUtils.is404(e3.message))
        // A card link with an unknown token also gives a message that ErrorUtils reads as 404.
        val e4 = httpError { a.connect.connectByUrl(cardA.id, "$base/rapidcard/c/nosuchtoken").blockingGet() }
        assertTrue(ErrorUtils.is404(e4.message))

        // a wrong login code: the login screen says "incorrect confirmation code" on 404 (jobs.md B2)
        a.login.requestConfirmationCodeNoSecret(LoginAPI.Type.EMAIL.toString(), "ann@example.com").blockingGet()
        val good = ServerState.loginCode("ann@example.com")!!
        // The wrong login code is a fixed six-digit value picked so that it never equals the real
        // one. The device stays logged out.
        val e5 = httpError { a.login.confirmCode(if (good == "111111") "222222" else "111111").blockingAwait() }
        assertTrue(e5.message, ErrorUtils.is404(e5.message))
        assertFalse(a.login.isLoggedIn().blockingGet())
    }
}
