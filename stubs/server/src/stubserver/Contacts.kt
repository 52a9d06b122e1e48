// Stand-in for the app's own server (not the real service): contacts (API_Connection).
// A contact is a connection owned by a user plus that user's own copy of the other card (a
// CONTACT card, so editing it changes nobody else's card); contact_id and contact.id are that
// copy's id. Following an organizer is a contact with follow = true whose contact is the
// organizer's card itself (the app's followers screen compares contact.id with organizer ids).
package stubserver

import java.util.Date

object Contacts {
    fun routes(r: Router) {
        r.on("GET", "contacts") { call ->
            val user = call.user()
            json(Store.connections.values.filter { it.ownerId == user.id }.map { out(it, user, call.base) })
        }
        r.on("GET", "contacts/badgeCount") { call -> text(call.user().badge) }
        r.on("PUT", "contacts/badgeCount/reset") { call -> call.user().badge = 0; Reply.Empty }
        r.on("GET", "contacts/{id}") { call ->
            val user = call.user()
            json(out(owned(user, call.int(1)), user, call.base))
        }
        r.on("PUT", "contacts") { call ->
            val user = call.user()
            val input = call.json(ApiConnection::class.java)
            val conn = owned(user, input.id)
            conn.description = input.description
            input.tags?.let { conn.tags = it.filterNotNull() }
            conn.location = input.location ?: conn.location
            conn.siteId = input.siteId ?: conn.siteId
            val card = Store.cards[conn.contactCardId]
            if (input.contact != null && card != null && card.kind == CardKind.CONTACT && card.ownerId == user.id) {
                Cards.update(card, input.contact!!)
            }
            json(out(conn, user, call.base))
        }
        r.on("POST", "contacts") { call ->
            val user = call.user()
            val input = call.json(ApiConnection::class.java)
            val card = input.contact ?: badRequest("a contact needs its card in 'contact'")
            val conn = add(user, source = null, data = card, type = input.connectionType, incoming = false)
            conn.description = input.description
            conn.tags = input.tags.orEmpty().filterNotNull()
            conn.location = input.location
            conn.siteId = input.siteId?.takeIf { Store.events.containsKey(it) }
            input.dateCreated?.let { conn.dateCreated = it }
            json(out(conn, user, call.base))
        }
        r.on("DELETE", "contacts/{ids}") { call ->
            val user = call.user()
            val conns = call.ids(1).map { owned(user, it) } // any unknown id: 404, nothing deleted
            conns.forEach { delete(it) }
            Reply.Empty
        }
        r.on("POST", "contacts/{id}/file") { call ->
            val conn = owned(call.user(), call.int(1))
            val item = ApiMediaItem(Store.newMediaId(), ApiMedia(Cards.storeFile(call.image()), 0))
            conn.media += item
            json(item)
        }
        r.on("DELETE", "contacts/{id}/file/{media_id}") { call ->
            val conn = owned(call.user(), call.int(1))
            val mediaId = call.int(3)
            val item = conn.media.find { it.id == mediaId } ?: notFound("media $mediaId")
            conn.media.remove(item)
            item.media?.url?.let { Cards.dropFile(it) }
            Reply.Empty
        }
    }

    fun owned(user: User, id: Int): ConnRec =
        Store.connections[id]?.takeIf { it.ownerId == user.id } ?: notFound("contact $id")

    fun out(c: ConnRec, viewer: User, base: String) = ApiConnection(
        id = c.id,
        description = c.description,
        connectionType = c.type,
        siteId = c.siteId,
        introducedById = c.introducedById,
        dateCreated = c.dateCreated,
        contact_id = c.contactCardId,
        follow = c.follow,
        location = c.location,
        contact = Store.cards[c.contactCardId]?.let { Cards.out(it, viewer, base) },
        tags = c.tags,
        media = c.media.toList().ifEmpty { null }, // none is null: the app reads a list as having a first item
        siteTitle = c.siteId?.let { Store.events[it]?.event?.title },
        myAssociatedCardIds = c.myCardIds.toList(),
    )

    /**
     * Gives [owner] a contact: a copy of [source] (someone's card) or of [data] (typed in). A
     * second contact from the same source card refreshes the copy and returns the first one.
     * [incoming]: made by someone else's action, so it counts in the owner's badge.
     */
    fun add(
        owner: User,
        source: CardRec?,
        data: ApiCard? = null,
        type: Int,
        incoming: Boolean,
        introducedById: Int? = null,
        description: String? = null,
    ): ConnRec {
        if (source != null) {
            val existing = Store.connections.values.firstOrNull {
                it.ownerId == owner.id && !it.organizerFollow && Store.cards[it.contactCardId]?.sourceCardId == source.id
            }
            if (existing != null) {
                Store.cards[existing.contactCardId]?.let { copy ->
                    copy.data.image?.let { Cards.dropFile(it) }
                    copy.data = Cards.copyOf(source.data).copy(id = copy.id)
                }
                return existing
            }
        }
        val cardId = Store.newCardId()
        val cardData = Cards.copyOf(source?.data ?: data ?: ApiCard()).copy(id = cardId)
        Store.cards[cardId] = CardRec(cardId, owner.id, CardKind.CONTACT, cardData, sourceCardId = source?.id)
        val conn = ConnRec(Store.newConnId(), owner.id, type, cardId, Date())
        conn.introducedById = introducedById
        conn.description = description
        Store.connections[conn.id] = conn
        if (incoming) owner.badge++
        return conn
    }

    fun delete(conn: ConnRec) {
        Store.connections.remove(conn.id)
        Store.cards[conn.contactCardId]?.takeIf { it.kind == CardKind.CONTACT && it.ownerId == conn.ownerId }?.let { Cards.delete(it) }
        conn.media.forEach { m -> m.media?.url?.let { Cards.dropFile(it) } }
    }

    /** The user whose MY card this contact was copied from, with that card. */
    fun sourceOf(conn: ConnRec): Pair<User, CardRec>? {
        val copy = Store.cards[conn.contactCardId] ?: return null
        val src = copy.sourceCardId?.let { Store.cards[it] }?.takeIf { it.kind == CardKind.MY } ?: return null
        val user = src.ownerId?.let { Store.users[it] } ?: return null
        return user to src
    }
}
