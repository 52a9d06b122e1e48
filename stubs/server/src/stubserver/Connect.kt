// Stand-in for the app's own server (not the real service): connecting cards.
// Connecting two users' cards (by code or by the card's link) makes each one a contact of the
// other; the reply is the caller's new contact. Without a card of the caller's (connect/number,
// or cardId -1) only the caller gets a contact. Codes are 6 digits and valid for 20 minutes.
// E-mail, phone, introductions and "send" are logged where a real server would send a message;
// when the address belongs to a user of this server, that user gets the card as a contact too.
package stubserver

/**
 * Every route here is registered without locked = false, so its handler runs under the Store lock
 * and its read-then-write steps on Store.codes, cards and connections don't interleave. exchange
 * is the shared core: code, link and action paths all end in it.
 */
object Connect {
    /**
     * Added to the current time in milliseconds as CODE_MINUTES * 60_000, i.e. 1,200,000 ms after
     * issue.
     */
    const val CODE_MINUTES = 20L

    fun routes(r: Router) {
        r.on("GET", "connect/locations") { call ->
            val user = call.user()
            // Keeps only the caller's locations that have a non-blank description; for repeated
            // descriptions, distinctBy keeps the first connection's location.
            json(Store.connections.values.filter { it.ownerId == user.id }
                .mapNotNull { it.location?.takeIf { l -> !l.description.isNullOrBlank() } }
                .distinctBy { it.description })
        }
        r.on("GET", "connect/{cardId}/number") { call ->
            val card = Cards.ownedMyCard(call.user(), call.int(1))
            // The width comes from the query, defaults to 6 and is clamped: width=12 gives 9,
            // width=2 gives 4, and width=abc gives 6.
            val width = (call.query["width"]?.toIntOrNull() ?: 6).coerceIn(4, 9)
            val now = System.currentTimeMillis()
            // Expired codes are purged first, so their numbers are free to be drawn again below.
            Store.codes.values.removeIf { it.expiresAt < now }
            var code: Int
            // Redraws until the number is not held by a live code.
            do code = Store.digits(width).toInt() while (Store.codes.containsKey(code))
            // A one-shot override: when nextConnectCode is set, it replaces the drawn number and
            // is cleared, so it affects only this request. It bypasses the uniqueness loop, so the
            // put below replaces any live code with the same number.
            ServerState.nextConnectCode?.let { code = it; ServerState.nextConnectCode = null }
            Store.codes[code] = CodeRec(code, card.id, now + CODE_MINUTES * 60_000)
            text(code)
        }
        // No card of the caller's is offered, so exchange gives only the caller a contact.
        r.on("POST", "connect/number") { call -> byCode(call, null) }
        r.on("POST", "connect/{cardId}/number") { call -> byCode(call, Cards.ownedMyCard(call.user(), call.int(1))) }
        r.on("POST", "connect/{cardId}/url") { call ->
            val user = call.user()
            val cardId = call.int(1)
            // A cardId of 0 or below means no card of the caller's, as with -1.
            val mine = if (cardId <= 0) null else Cards.ownedMyCard(user, cardId)
            // A link of another shape, or one whose token no card holds, gives 404.
            val target = cardOfLink(call.field("url")) ?: notFound("card of this link")
            reply(call, exchange(user, mine, target, ConnectionType.QR_CODE))
        }
        r.on("POST", "connect/{cardId}/manual") { call ->
            val user = call.user()
            val mine = Cards.ownedMyCard(user, call.int(1))
            val name = call.form["name"].orEmpty().trim()
            val email = call.form["email"]?.trim()?.takeIf { it.isNotEmpty() }
            val phone = call.form["phone"]?.trim()?.takeIf { it.isNotEmpty() }
            if (email == null && phone == null) badRequest("an e-mail or a phone is needed")
            // The name may be empty; "  Ann  van Berg " gives first "Ann" and last "van Berg".
            val (first, last) = splitName(name)
            val data = ApiCard(firstName = first, lastName = last, eMail = email,
                phones = listOfNotNull(phone?.let { ApiPhone("Mobile", it) }))
            // With no source card, the contact is built only from the typed name, e-mail and
            // phone.
            val conn = Contacts.add(user, source = null, data = data, type = ConnectionType.MANUAL, incoming = false)
            conn.myCardIds += mine.id
            deliver(user, mine, email, phone)
            reply(call, conn)
        }
        r.on("POST", "connect/introduce") { call ->
            val user = call.user()
            val target = Contacts.owned(user, call.field("target").trim().toIntOrNull() ?: badRequest("target must be an id"))
            // Every id must be one of the caller's contacts, or the call fails with 404 before
            // anyone is introduced.
            val others = Http.parseIds(call.field("connections")).map { Contacts.owned(user, it) }.filter { it.id != target.id }
            val comments = call.form["comments"]?.trim()?.takeIf { it.isNotEmpty() }
            val t = Contacts.sourceOf(target)
            for (other in others) {
                val o = Contacts.sourceOf(other)
                Http.log("introduce: user ${user.id} introduces contact ${target.id} to contact ${other.id}")
                // A pair is skipped when either contact has no source or both sources belong to
                // the same user.
                if (t != null && o != null && t.first.id != o.first.id) {
                    Contacts.add(t.first, o.second, type = ConnectionType.INTRODUCE, incoming = true,
                        introducedById = target.peerConnId, description = comments)
                    Contacts.add(o.first, t.second, type = ConnectionType.INTRODUCE, incoming = true,
                        introducedById = other.peerConnId, description = comments)
                }
            }
            Reply.Empty
        }
        r.on("POST", "connect/{cardId}/send") { call ->
            val user = call.user()
            val mine = Cards.ownedMyCard(user, call.int(1))
            val conn = Contacts.owned(user, call.field("connectionId").trim().toIntOrNull() ?: badRequest("connectionId must be an id"))
            val email = call.form["email"]?.trim()?.takeIf { it.isNotEmpty() }
            val phone = call.form["phone"]?.trim()?.takeIf { it.isNotEmpty() }
            if (email == null && phone == null) badRequest("an e-mail or a phone is needed")
            // Only a CONTACT copy is enriched; the connection is still recorded and delivered when
            // the card is of another kind or gone.
            Store.cards[conn.contactCardId]?.takeIf { it.kind == CardKind.CONTACT }?.let { copy ->
                val d = copy.data
                val phones = d.phones.orEmpty()
                copy.data = d.copy(
                    eMail = d.eMail?.takeIf { it.isNotBlank() } ?: email,
                    phones = if (phone != null && phones.none { it.number == phone }) phones + ApiPhone("Mobile", phone) else phones,
                )
            }
            conn.myCardIds += mine.id
            deliver(user, mine, email, phone)
            reply(call, conn)
        }
        r.on("POST", "connect/{connectionId}/location") { call ->
            val conn = Contacts.owned(call.user(), call.int(1))
            // Replaces any earlier location of this connection; connect/locations reads it back.
            conn.location = call.json(ApiLocation::class.java)
            Reply.Empty
        }
    }

    private fun reply(call: Call, conn: ConnRec) = json(Contacts.out(conn, call.user(), call.base))

    private fun byCode(call: Call, mine: CardRec?): Reply {
        val user = call.user()
        // Parsed as an Int, so "004512" becomes 4512, the same key that
        // Store.digits(width).toInt() stored.
        val number = call.field("number").trim().toIntOrNull() ?: badRequest("number must be a number")
        // An expired code gives the same 404 as an unknown one. A used code stays stored, so it
        // can be redeemed again until it expires.
        val code = Store.codes[number]?.takeIf { it.expiresAt >= System.currentTimeMillis() } ?: notFound("code $number")
        val target = Store.cards[code.cardId] ?: notFound("code $number")
        return reply(call, exchange(user, mine, target, ConnectionType.NUMBER))
    }

    /** The caller gets a contact of [target]; its owner gets one of [mine], if there is one. */
    fun exchange(caller: User, mine: CardRec?, target: CardRec, type: Int): ConnRec {
        // Connecting to one's own card is rejected with 400 before any contact is made.
        if (target.ownerId == caller.id) badRequest("this is your own card")
        val c1 = Contacts.add(caller, target, type = type, incoming = false)
        mine?.let { c1.myCardIds += it.id }
        // The other side is reached only through a MY card whose owner is a stored user. Contact
        // copies, organizer or seeded cards give the caller a contact and nothing more.
        val other = target.ownerId?.takeIf { target.kind == CardKind.MY }?.let { Store.users[it] }
        if (mine != null && other != null) {
            val c2 = Contacts.add(other, mine, type = type, incoming = true)
            // Each side records the card it gave: the caller's contact lists mine, and the other
            // user's contact lists target.
            c2.myCardIds += target.id
            c1.peerConnId = c2.id
            c2.peerConnId = c1.id
        }
        Http.log("connected: user ${caller.id} -> card ${target.id}" + (mine?.let { " and card ${it.id} -> user ${other?.id}" } ?: ""))
        return c1
    }

    /** The card of a link made by this server: <base>/rapidcard/c/<token> or /rapidcard/x/<token>. */
    fun cardOfLink(url: String): CardRec? {
        val m = Regex("""/rapidcard/[cx]/([A-Za-z0-9]+)""").find(url) ?: return null
        return Cards.byToken(m.groupValues[1])
    }

    /** Sends [card] to an e-mail or phone: logged, and a contact for the user behind it, if any. */
    private fun deliver(from: User, card: CardRec, email: String?, phone: String?) {
        Http.log("would send card ${card.id} to ${listOfNotNull(email, phone).joinToString(" / ")}")
        // The phone is tried when no e-mail is given or when no user has that e-mail.
        val to = email?.let { Users.userByEmail(it) } ?: phone?.let { Users.userByPhone(it) }
        // The sender never receives their own card.
        if (to != null && to.id != from.id) Contacts.add(to, card, type = ConnectionType.MANUAL, incoming = true)
    }

    fun splitName(name: String): Pair<String?, String?> {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when (words.size) {
            // Empty or blank input gives two nulls, and a single word leaves the last name null.
            0 -> null to null
            1 -> words[0] to null
            else -> words.first() to words.drop(1).joinToString(" ")
        }
    }
}
