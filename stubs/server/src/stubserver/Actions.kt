// Stand-in for the app's own server (not the real service): action/do and the links it resolves.
// Links made by this server:
//   <base>/rapidcard/c/<token>, /rapidcard/x/<token>  a card (connectionUrl, exchangeUrl)
//   <base>/rapidcard/e/<token>                        an event (invitationUrl)
//   <base>/rapidcard/k/<connection id>                one of the caller's contacts
// action/do resolves one into refresh bits (1 events, 2 cards, 4 contacts) and a focus: a card of
// someone else is connected (the caller's first card goes the other way) and focused as the new
// contact; one's own card is focused as a card; an event is followed and focused.
// GET on a card link answers a vCard, on an event link a short text page.
package stubserver

import com.sun.net.httpserver.HttpExchange

object Actions {
    fun routes(r: Router) {
        r.on("POST", "action/do") { call -> json(perform(call, call.field("action"))) }
        r.on("POST", "action/go") { call -> perform(call, call.field("action")); Reply.Empty }
    }

    fun perform(call: Call, link: String): ApiActionDoResult {
        val user = call.user()
        Connect.cardOfLink(link)?.let { card ->
            if (card.ownerId == user.id) return ApiActionDoResult(ObjectType.CARD, ApiFocusItem(card.id, ObjectType.CARD))
            val mine = Store.cards.values.firstOrNull { it.kind == CardKind.MY && it.ownerId == user.id }
            val conn = Connect.exchange(user, mine, card, ConnectionType.QR_CODE)
            return ApiActionDoResult(ObjectType.CONTACT, ApiFocusItem(conn.id, ObjectType.CONTACT))
        }
        Events.eventOfLink(link)?.let { rec ->
            Events.follow(user, rec)
            return ApiActionDoResult(ObjectType.EVENT, ApiFocusItem(rec.event.id, ObjectType.EVENT))
        }
        Regex("""/rapidcard/k/(\d+)""").find(link)?.let { m ->
            val conn = Contacts.owned(user, m.groupValues[1].toInt())
            return ApiActionDoResult(ObjectType.CONTACT, ApiFocusItem(conn.id, ObjectType.CONTACT))
        }
        notFound("link")
    }

    /** GET /rapidcard/...: what a browser would see behind a link. */
    fun servePage(ex: HttpExchange): Reply = synchronized(Store) {
        val url = ex.requestURI.path
        if (url == "/rapidcard/about") return Reply.Text("Stand-in for the app's server (not the real service).")
        Connect.cardOfLink(url)?.let { return Reply.Bytes(vcard(it.data).toByteArray(), "text/vcard; charset=utf-8") }
        Events.eventOfLink(url)?.let { return Reply.Text("${it.event.title}\n${it.event.startDate}\ninvitation code: ${it.event.invitationCode}") }
        notFound(url)
    }

    private fun vcard(c: ApiCard): String = buildString {
        appendLine("BEGIN:VCARD")
        appendLine("VERSION:3.0")
        appendLine("N:${c.lastName.orEmpty()};${c.firstName.orEmpty()};${c.middleName.orEmpty()};${c.salutation.orEmpty()}")
        appendLine("FN:" + listOfNotNull(c.salutation, c.firstName, c.middleName, c.lastName, c.nameSuffix).joinToString(" "))
        c.companyName?.let { appendLine("ORG:$it") }
        c.title?.let { appendLine("TITLE:$it") }
        c.phones.orEmpty().forEach { appendLine("TEL;TYPE=${it.type ?: "pref"}:${it.number.orEmpty()}") }
        c.eMail?.let { appendLine("EMAIL:$it") }
        c.website?.let { appendLine("URL:$it") }
        append("END:VCARD")
    }
}
