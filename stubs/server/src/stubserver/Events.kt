// Stand-in for the app's own server (not the real service): events, organizers and schedule items.
// Seeded events and organizers come from seed.json. "My events" are the ones the caller follows
// (events/{id}, events/code, events/url) plus the simple events the caller made; a simple event's
// organizerId is one of the maker's cards (the app's isMyEvent test). Ratings (0..1) and
// check-ins are kept per user.
package stubserver

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Serves the event, organizer and schedule-item calls, and keeps each user's follows, ratings and
 * check-ins on the User record. Every handler resolves the caller, checks access through readable
 * (published or mine), created (the maker only) or organizer, and answers through out, which adds
 * the caller's check-ins and an invitation link on the host the caller used. Simple events are
 * built and rebuilt by fromSimple, which rejects bad input before anything is stored. Links and
 * codes lead back here through eventOfLink and the invitation-code lookup, which Actions also
 * uses. Start and end times come from parseDateTime, and unreadable dates sort first as
 * LocalDateTime.MIN.
 */
object Events {
    fun routes(r: Router) {
        r.on("GET", "events") { call ->
            val user = call.user()
            json(Store.events.values.filter { isMine(it, user) }.sortedBy { startOf(it.event) }.map { out(it, user, call.base) })
        }
        r.on("GET", "events/*") { call ->
            val user = call.user()
            val ids = call.query["ids"]?.let { Http.parseIds(it) }
            val list = if (ids != null) ids.mapNotNull { Store.events[it] }
            else Store.events.values.filter { visible(it, user) }
            json(list.map { out(it, user, call.base) })
        }
        r.on("GET", "events/upcoming") { call ->
            val user = call.user()
            // An event counts as upcoming until its last day has passed: endOf is the last day's
            // date at midnight, so an event ending today is not before today's midnight and stays
            // in the list.
            val today = LocalDate.now().atStartOfDay()
            json(Store.events.values.filter { it.published && !endOf(it.event).isBefore(today) }
                .sortedBy { startOf(it.event) }.map { out(it, user, call.base) })
        }
        r.on("GET", "events/organizer/{id}") { call ->
            val user = call.user()
            val id = call.int(2)
            json(Store.events.values.filter { it.event.organizerId == id && visible(it, user) }
                .sortedBy { startOf(it.event) }.map { out(it, user, call.base) })
        }
        // This route wins over events/{id} because it has two literal segments against one.
        r.on("GET", "events/GetSimpleEvents") { call ->
            val user = call.user()
            json(Store.events.values.filter { it.creatorId == user.id }.map { out(it, user, call.base) })
        }
        r.on("GET", "events/{id}") { call ->
            val user = call.user()
            json(out(readable(user, call.int(1)), user, call.base))
        }
        r.on("POST", "events/{id}") { call ->
            val user = call.user()
            user.followedEvents += readable(user, call.int(1)).event.id
            Reply.Empty
        }
        r.on("DELETE", "events/{id}") { call ->
            // unfollow and delete send the same request: it takes the event off the caller's list
            val user = call.user()
            // Unfollow and delete send the same request, so the caller must still be able to see
            // the event; it leaves the follow list, and the event itself is removed only when the
            // caller made it.
            val rec = readable(user, call.int(1))
            user.followedEvents -= rec.event.id
            if (rec.creatorId == user.id) deleteEvent(rec)
            Reply.Empty
        }
        r.on("POST", "events/code") { call ->
            val user = call.user()
            val code = call.field("code").trim()
            // The code is trimmed and compared without regard to case, and an empty code never
            // matches, so it gives 404.
            val rec = Store.events.values.firstOrNull { it.event.invitationCode.equals(code, ignoreCase = true) && code.isNotEmpty() }
                ?: notFound("event with code $code")
            user.followedEvents += rec.event.id
            json(out(rec, user, call.base))
        }
        r.on("POST", "events/url") { call ->
            val user = call.user()
            // Only the /rapidcard/e/<token> part of the link is read, so a link made on any host
            // resolves.
            val rec = eventOfLink(call.field("url")) ?: notFound("event of this link")
            user.followedEvents += rec.event.id
            json(out(rec, user, call.base))
        }
        r.on("PUT", "events/CreateSimple") { call ->
            val user = call.user()
            val input = call.json(ApiSimpleEvent::class.java)
            val id = Store.newEventId()
            // Each new event gets a fresh invitation code and token, and fromSimple throws on a
            // missing title or bad date before the record is stored.
            val event = fromSimple(input, ApiEvent(id = id, invitationCode = newInvitationCode(), invitationToken = Store.token()))
            val rec = EventRec(event, user.id, input.published)
            Store.events[id] = rec
            json(out(rec, user, call.base))
        }
        r.on("POST", "events/UpdateSimple/{id}") { call ->
            val user = call.user()
            // Events made by someone else answer 404, just like missing ones.
            val rec = created(user, call.int(2))
            val input = call.json(ApiSimpleEvent::class.java)
            // The current event is the base, so its id, invitation code, token and logo survive an
            // update unless the input carries a served logo path.
            rec.event = fromSimple(input, rec.event)
            rec.published = input.published
            json(out(rec, user, call.base))
        }
        r.on("DELETE", "events/DeleteSimple/{id}") { call ->
            deleteEvent(created(call.user(), call.int(2)))
            Reply.Empty
        }
        r.on("PUT", "events/{id}/image") { call ->
            val rec = created(call.user(), call.int(1))
            // The new image is stored before the old file is dropped, so a failed upload leaves
            // the old logo in place.
            val path = Cards.storeFile(call.image())
            rec.event.logo?.let { Cards.dropFile(it) }
            rec.event = rec.event.copy(logo = path)
            text(path)
        }
        r.on("DELETE", "events/{id}/image") { call ->
            val rec = created(call.user(), call.int(1))
            rec.event.logo?.let { Cards.dropFile(it) }
            rec.event = rec.event.copy(logo = null)
            Reply.Empty
        }

        r.on("GET", "organizers") { call ->
            val user = call.user()
            json(Store.seedOrganizerIds.mapNotNull { Store.cards[it] }.map { Cards.out(it, user, call.base) })
        }
        r.on("GET", "organizers/suggested") { call ->
            val user = call.user()
            val followed = followedOrganizers(user)
            json(Store.seedOrganizerIds.filter { it !in followed }.mapNotNull { Store.cards[it] }.map { Cards.out(it, user, call.base) })
        }
        r.on("GET", "organizers/{ids}") { call ->
            // seeded organizers, or the card that organizes a user's simple event
            val user = call.user()
            // An id is kept if it is a seeded organizer, the organizer card of a published event,
            // or one of the caller's own cards. Other ids are dropped silently, and the reply is
            // 404 only when none is kept.
            val found = call.ids(1).mapNotNull { id ->
                Store.cards[id]?.takeIf { it.kind == CardKind.ORGANIZER || isOrganizerCard(id) || it.ownerId == user.id }
            }
            if (found.isEmpty()) notFound("organizer")
            json(found.map { Cards.out(it, user, call.base) })
        }
        r.on("POST", "organizers/{id}/follow") { call ->
            val user = call.user()
            val org = organizer(call.int(1))
            // Following twice adds nothing. The connection points at the organizer's own card, not
            // at a copy, and it does not raise the badge.
            if (Store.connections.values.none { it.ownerId == user.id && it.organizerFollow && it.contactCardId == org.id }) {
                val conn = ConnRec(Store.newConnId(), user.id, ConnectionType.QR_CODE, org.id)
                conn.follow = true
                conn.organizerFollow = true
                Store.connections[conn.id] = conn
            }
            Reply.Empty
        }
        r.on("POST", "organizers/{id}/unfollow") { call ->
            val user = call.user()
            val org = organizer(call.int(1))
            Store.connections.values.removeIf { it.ownerId == user.id && it.organizerFollow && it.contactCardId == org.id }
            Reply.Empty
        }

        r.on("GET", "scheduleitems/{ids}/status") { call ->
            val user = call.user()
            // Every id is checked first, so a single unknown id makes the whole reply 404.
            json(call.ids(1).map { scheduleItem(it); rating(user, it) })
        }
        r.on("POST", "scheduleitems/{id}/rating") { call ->
            val user = call.user()
            val id = scheduleItem(call.int(1))
            // Text that is not a number, or is NaN, gives 400. The value is then clamped to 0..1,
            // so 1.7 is stored as 1.0 and -0.2 as 0.0.
            val value = call.field("value").trim().toFloatOrNull()?.takeIf { !it.isNaN() } ?: badRequest("value must be a number")
            user.ratings[id] = value.coerceIn(0f, 1f)
            json(rating(user, id))
        }
        r.on("PUT", "scheduleitems/{id}/checkin") { call ->
            call.user().checkins += scheduleItem(call.int(1))
            Reply.Empty
        }
        r.on("DELETE", "scheduleitems/{id}/checkin") { call ->
            call.user().checkins -= scheduleItem(call.int(1))
            Reply.Empty
        }
    }

    fun indexSchedule(event: ApiEvent) {
        // Maps each schedule item id to its event id; scheduleItem accepts only ids indexed here,
        // and simple events add none because their schedule is empty.
        event.eventDays.orEmpty().forEach { d -> d.schedule.orEmpty().forEach { Store.scheduleItems[it.id] = event.id } }
    }

    fun isMine(rec: EventRec, user: User) = rec.creatorId == user.id || rec.event.id in user.followedEvents
    fun visible(rec: EventRec, user: User) = rec.published || isMine(rec, user)

    fun readable(user: User, id: Int): EventRec = Store.events[id]?.takeIf { visible(it, user) } ?: notFound("event $id")
    fun created(user: User, id: Int): EventRec = Store.events[id]?.takeIf { it.creatorId == user.id } ?: notFound("event $id")

    fun follow(user: User, rec: EventRec) { user.followedEvents += rec.event.id }

    private fun deleteEvent(rec: EventRec) {
        Store.events.remove(rec.event.id)
        rec.event.logo?.let { Cards.dropFile(it) }
        // The event is also taken off every user's follow list.
        Store.users.values.forEach { it.followedEvents -= rec.event.id }
    }

    /** The event of a link made by this server: <base>/rapidcard/e/<token>. */
    fun eventOfLink(url: String): EventRec? {
        // The token may hold only ASCII letters and digits, and the first event whose
        // invitationToken matches is returned.
        val m = Regex("""/rapidcard/e/([A-Za-z0-9]+)""").find(url) ?: return null
        return Store.events.values.firstOrNull { it.event.invitationToken == m.groupValues[1] }
    }

    private fun organizer(id: Int): CardRec = Store.cards[id]?.takeIf { it.kind == CardKind.ORGANIZER } ?: notFound("organizer $id")
    private fun isOrganizerCard(cardId: Int) = Store.events.values.any { it.published && it.event.organizerId == cardId }
    private fun followedOrganizers(user: User) =
        Store.connections.values.filter { it.ownerId == user.id && it.organizerFollow }.map { it.contactCardId }.toSet()

    private fun scheduleItem(id: Int): Int = id.takeIf { Store.scheduleItems.containsKey(it) } ?: notFound("schedule item $id")
    /**
     * The rating is null until the user rates the item.
     */
    private fun rating(user: User, id: Int) = ApiRatingInfo(id, user.ratings[id], id in user.checkins)

    /** The event as [viewer] sees it: their check-ins, the invitation link on this server. */
    fun out(rec: EventRec, viewer: User, base: String): ApiEvent {
        val e = rec.event
        // Null tags become an empty list. checkedIn is worked out per viewer, so two users see
        // different flags on the same item.
        return e.copy(
            tags = e.tags.orEmpty(),
            invitationUrl = e.invitationToken?.let { "$base/rapidcard/e/$it" },
            eventDays = e.eventDays?.map { d ->
                d.copy(schedule = d.schedule.orEmpty().map { it.copy(checkedIn = it.id in viewer.checkins) })
            },
        )
    }

    private fun parseDateTime(s: String?): LocalDateTime? = s?.let {
        // ISO_DATE_TIME also accepts a trailing offset, which LocalDateTime drops. Anything else
        // falls back to its first ten characters read as a date at midnight, and null when even
        // that fails.
        runCatching { LocalDateTime.parse(it, DateTimeFormatter.ISO_DATE_TIME) }.getOrNull()
            ?: runCatching { LocalDate.parse(it.take(10)).atStartOfDay() }.getOrNull()
    }

    fun startOf(e: ApiEvent): LocalDateTime = parseDateTime(e.startDate) ?: LocalDateTime.MIN
    /**
     * A missing or unreadable last day means the event ends when it starts.
     */
    fun endOf(e: ApiEvent): LocalDateTime = parseDateTime(e.eventDays?.lastOrNull()?.date) ?: startOf(e)

    private fun newInvitationCode(): String {
        // This is 32 symbols without I, O, 0 or 1, so six of them give 32^6 = 1,073,741,824 codes.
        // A code is drawn again while it equals an existing one.
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..6).map { abc[Store.random.nextInt(abc.length)] }.joinToString("")
        while (Store.events.values.any { it.event.invitationCode == code })
        return code
    }

    private fun hms(t: LocalTime) = t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

    /** A simple event (title, date, from/to, time zone, address) as a one-day API_Event. */
    fun fromSimple(s: ApiSimpleEvent, base: ApiEvent): ApiEvent {
        if (s.title.isNullOrBlank()) badRequest("an event needs a title")
        val date = parseDateTime(s.startDate)?.toLocalDate() ?: badRequest("bad startDate: ${s.startDate}")
        val from = s.startTime?.takeIf { it.isNotBlank() }?.let { runCatching { LocalTime.parse(it) }.getOrNull() ?: badRequest("bad startTime: $it") }
        val to = s.endTime?.takeIf { it.isNotBlank() }?.let { runCatching { LocalTime.parse(it) }.getOrNull() ?: badRequest("bad endTime: $it") }
        // 09:30 to 11:00 gives 1h30, added to midnight as 01:30 and written as 01:30:00. If the
        // end is not after the start, as with 22:00 to 01:00, there is no duration.
        val duration = if (from != null && to != null && to.isAfter(from)) LocalTime.MIDNIGHT.plus(Duration.between(from, to)) else null
        val zone = s.timeZoneCode?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        // The offset is taken on the event's own date at its start time, or noon when there is
        // none, so daylight saving follows the date. An unknown zone gives null here and then 0
        // minutes and "+00:00".
        val offset = zone?.rules?.getOffset(date.atTime(from ?: LocalTime.NOON))
        // Each simple event becomes one day with an empty schedule and hasSchedule false. Its
        // startDate is the date at the start time, or midnight when there is none, and a zone
        // offset of +05:30 is stored as timeZone 330 (19800 s / 60).
        return base.copy(
            title = s.title,
            description = s.description,
            logo = s.logo?.takeIf { it.startsWith("/files/") || it.startsWith("http") } ?: base.logo,
            startDate = date.atTime(from ?: LocalTime.MIDNIGHT).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            timeZoneCode = s.timeZoneCode,
            timeZone = (offset?.totalSeconds ?: 0) / 60,
            timeZoneOffset = offset?.id?.replace("Z", "+00:00") ?: "+00:00",
            organizerId = s.organizerId,
            address = s.address,
            hasSchedule = false,
            eventDays = listOf(ApiEventDay(
                date = date.atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                startTime = from?.let { hms(it) },
                duration = duration?.let { hms(it) },
                schedule = emptyList(),
            )),
        )
    }
}
