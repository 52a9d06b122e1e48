// Stand-in for the app's own server (not the real service): its whole state, in memory. Every
// handler runs under the Store lock (see Api.kt), so nothing here needs its own locking.
// ServerState is the hook for tests: reset(), the last login code, the seed's ids.
package stubserver

import java.io.File
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Date

/** A user. Anonymous users are made per registered device; login gives a user an identity. */
class User(val id: Int) {
    val identities = linkedSetOf<String>()
    val anonymous get() = identities.isEmpty()
    var badge = 0
    val followedEvents = linkedSetOf<Int>()
    val ratings = HashMap<Int, Float>()
    val checkins = HashSet<Int>()
}

class DeviceRec(val token: String, var userId: Int, var info: ApiDevice, var pushToken: String? = null)

enum class CardKind { MY, CONTACT, ORGANIZER, SEED }

/**
 * A card, each with a connection token (the app shares every card by it). MY cards belong to a
 * user; CONTACT cards are a user's own copy of someone's card (sourceCardId names the card it was
 * copied from, if any); ORGANIZER and SEED cards come from seed.json and anyone may read them.
 */
class CardRec(
    val id: Int,
    var ownerId: Int?,
    val kind: CardKind,
    var data: ApiCard,
    var sourceCardId: Int? = null,
    val token: String = Cards.newToken(),
) {
    init { Store.tokens[token] = id }
}

class ConnRec(
    val id: Int,
    var ownerId: Int,
    var type: Int,
    var contactCardId: Int,
    var dateCreated: Date = Date(),
) {
    var description: String? = null
    var siteId: Int? = null
    var introducedById: Int? = null
    var follow = false
    var location: ApiLocation? = null
    var tags: List<String> = emptyList()
    val media = mutableListOf<ApiMediaItem>()
    /** the other side's connection, when two users were connected */
    var peerConnId: Int? = null
    /** made by organizers/{id}/follow: the contact is the organizer's card itself */
    var organizerFollow = false
    /** the owner's MY cards that went to this contact (exchanged, sent): myAssociatedCardIds */
    val myCardIds = linkedSetOf<Int>()
}

class EventRec(var event: ApiEvent, var creatorId: Int?, var published: Boolean)

class CodeRec(val code: Int, val cardId: Int, val expiresAt: Long)

class PendingLogin(val identity: String, val key: String, val code: String)

object Store {
    val random = SecureRandom()

    val users = HashMap<Int, User>()
    /** identity ("email:a@b.c", "phone:+1555…", "social:2:<id>") to user id */
    val identities = HashMap<String, Int>()
    val devices = HashMap<String, DeviceRec>()
    val cards = LinkedHashMap<Int, CardRec>()
    /** connection token of a MY card to its id */
    val tokens = HashMap<String, Int>()
    val connections = LinkedHashMap<Int, ConnRec>()
    val codes = HashMap<Int, CodeRec>()
    val events = LinkedHashMap<Int, EventRec>()
    /** schedule item id to its event id */
    val scheduleItems = HashMap<Int, Int>()
    /** served files: "/files/x.jpg" to JPEG bytes */
    val files = HashMap<String, ByteArray>()
    /** device token to the login it waits to confirm */
    val pendingLogins = HashMap<String, PendingLogin>()
    /** key as typed (and normalised) to the last one-time code made for it: for tests */
    val loginCodes = HashMap<String, String>()

    val seedOrganizerIds = mutableListOf<Int>()
    val seedEventIds = mutableListOf<Int>()

    private var nextUser = 1
    private var nextCard = 1
    private var nextConn = 1
    private var nextEvent = 1
    private var nextMedia = 1

    fun newUser(): User = User(nextUser++).also { users[it.id] = it }
    fun newCardId(): Int { while (cards.containsKey(nextCard)) nextCard++; return nextCard++ }
    fun newConnId(): Int = nextConn++
    fun newEventId(): Int { while (events.containsKey(nextEvent)) nextEvent++; return nextEvent++ }
    fun newMediaId(): Int = nextMedia++

    fun token(length: Int = 20): String {
        val abc = "abcdefghijkmnopqrstuvwxyz23456789"
        return (1..length).map { abc[random.nextInt(abc.length)] }.joinToString("")
    }

    fun digits(width: Int): String =
        (1..width).map { if (it == 1) '1' + random.nextInt(9) else '0' + random.nextInt(10) }.joinToString("")

    fun newFilePath(): String = "/files/${token(24)}.jpg"

    fun userOf(device: DeviceRec): User = users[device.userId] ?: newUser().also { device.userId = it.id }

    @Synchronized
    fun reset() {
        users.clear(); identities.clear(); devices.clear(); cards.clear(); tokens.clear()
        connections.clear(); codes.clear(); events.clear(); scheduleItems.clear(); files.clear()
        pendingLogins.clear(); loginCodes.clear(); seedOrganizerIds.clear(); seedEventIds.clear()
        nextUser = 1; nextCard = 1; nextConn = 1; nextEvent = 1; nextMedia = 1
        Seed.load()
    }
}

/** Hooks for tests (and for anyone poking at a running server from the same JVM). */
object ServerState {
    /** Forgets every device, user, card, contact and code, and reloads seed.json. */
    fun reset() { Store.reset(); nextConnectCode = null }

    /** Tests: the code that the next GET connect/{cardId}/number hands out, once (e.g. 42, a code with leading zeros). */
    @Volatile var nextConnectCode: Int? = null

    /** The last one-time login code made for this e-mail or phone (as typed or normalised). */
    fun loginCode(key: String): String? = synchronized(Store) {
        Store.loginCodes[key] ?: Store.loginCodes[Users.normaliseKey(key)]
    }

    /** The user id behind a device token, or null. */
    fun userIdOf(deviceToken: String): Int? = synchronized(Store) { Store.devices[deviceToken]?.userId }

    val seedOrganizerIds: List<Int> get() = synchronized(Store) { Store.seedOrganizerIds.toList() }
    val seedEventIds: List<Int> get() = synchronized(Store) { Store.seedEventIds.toList() }

    /** Invitation code (for events/code) of a seeded or created event. */
    fun invitationCode(eventId: Int): String? = synchronized(Store) { Store.events[eventId]?.event?.invitationCode }

    /** Schedule item ids of an event, in order. */
    fun scheduleItemIds(eventId: Int): List<Int> = synchronized(Store) {
        Store.events[eventId]?.event?.eventDays.orEmpty().flatMap { d -> d.schedule.orEmpty().map { it.id } }
    }
}

/** seed.json: organizers and events that no app call creates. */
object Seed {
    class SeedFile(val organizers: List<ApiCard>? = null, val events: List<ApiEvent>? = null)

    /** Where seed.json is: -Dstub.server.seed, ./stubs/server, up from the classes, or the class path. */
    fun read(): String? {
        System.getProperty("stub.server.seed")?.let { return File(it).readText() }
        val candidates = mutableListOf(File("stubs/server/seed.json"), File("seed.json"))
        runCatching {
            var dir: File? = File(Seed::class.java.protectionDomain.codeSource.location.toURI())
            while (dir != null) {
                candidates += File(dir, "stubs/server/seed.json")
                dir = dir.parentFile
            }
        }
        candidates.firstOrNull { it.isFile }?.let { return it.readText() }
        return Seed::class.java.getResourceAsStream("/stubserver/seed.json")?.use { String(it.readBytes()) }
    }

    fun load() {
        val text = read()
        if (text == null) {
            println("[stub-server] seed.json not found: starting without organizers and events")
            return
        }
        val seed = try {
            Http.gson.fromJson(text, SeedFile::class.java)
        } catch (e: Exception) {
            println("[stub-server] seed.json is broken, starting without it: $e")
            return
        }
        for (o in seed.organizers.orEmpty()) {
            val id = if (o.id > 0) o.id else Store.newCardId()
            Store.cards[id] = CardRec(id, null, CardKind.ORGANIZER, Cards.clean(o).copy(id = id))
            Store.seedOrganizerIds += id
        }
        for (seeded in seed.events.orEmpty()) {
            val e = resolveDates(seeded)
            val id = if (e.id > 0) e.id else Store.newEventId()
            val event = e.copy(
                id = id,
                tags = e.tags.orEmpty(),
                invitationToken = e.invitationToken ?: Store.token(),
                eventDays = e.eventDays.orEmpty().map { d ->
                    d.copy(schedule = d.schedule.orEmpty().map { item ->
                        item.copy(presentation = item.presentation?.let { p ->
                            p.copy(speakers = p.speakers.orEmpty().map { seedCard(it) })
                        })
                    })
                },
                attendees = e.attendees?.map { seedCard(it) },
                exhibitors = e.exhibitors?.map { seedCard(it) },
                sponsors = e.sponsors?.map { seedCard(it) },
            )
            Store.events[id] = EventRec(event, creatorId = null, published = true)
            Events.indexSchedule(event)
            Store.seedEventIds += id
        }
    }

    /** Registers a speaker, sponsor, exhibitor or attendee card so that cards/{id} can read it. */
    private fun seedCard(card: ApiCard): ApiCard {
        val id = if (card.id > 0) card.id else Store.newCardId()
        val clean = Cards.clean(card).copy(id = id, isMyCard = false)
        if (!Store.cards.containsKey(id)) Store.cards[id] = CardRec(id, null, CardKind.SEED, clean)
        return clean
    }

    private val relative = Regex("""^today([+-]\d+)?(T.*)?$""")

    /** "today+14T09:00:00" is 14 days from today at 09:00; "today-3" is 3 days ago at 00:00. */
    fun rel(s: String?): String? {
        val m = s?.let { relative.matchEntire(it) } ?: return s
        val days = m.groupValues[1].takeIf { it.isNotEmpty() }?.toLong() ?: 0L
        val time = m.groupValues[2].ifEmpty { "T00:00:00" }
        return LocalDate.now().plusDays(days).toString() + time
    }

    private fun resolveDates(e: ApiEvent): ApiEvent = e.copy(
        startDate = rel(e.startDate),
        eventDays = e.eventDays?.map { d ->
            d.copy(
                date = rel(d.date),
                startDateTime = rel(d.startDateTime),
                schedule = d.schedule?.map {
                    it.copy(
                        startDateTime = rel(it.startDateTime),
                        rateStartTime = rel(it.rateStartTime),
                        rateEndTime = rel(it.rateEndTime),
                    )
                },
            )
        },
    )
}
