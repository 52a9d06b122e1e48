// Stand-in for the app's own server (not the real service): cards and their images.
// Every card has a connection token (a user's own cards are MY cards); the links made from it
// (<base>/rapidcard/c/<token> and /rapidcard/x/<token>) contain "rapidcard", which the app's
// scanner accepts. Card ids are unique across my cards, contact cards, organizers and speakers,
// since the app keeps them all in one table. Images are kept in memory and served at /files/...
package stubserver

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Cards {
    fun routes(r: Router) {
        r.on("GET", "cards") { call ->
            val user = call.user()
            json(Store.cards.values.filter { it.kind == CardKind.MY && it.ownerId == user.id }.map { out(it, user, call.base) })
        }
        r.on("POST", "cards") { call ->
            val user = call.user()
            val id = Store.newCardId()
            val rec = CardRec(id, user.id, CardKind.MY, clean(call.json(ApiCard::class.java)).copy(id = id))
            Store.cards[id] = rec
            json(out(rec, user, call.base))
        }
        r.on("GET", "cards/{id}") { call ->
            val user = call.user()
            json(out(readable(user, call.int(1)), user, call.base))
        }
        r.on("PUT", "cards/{id}") { call ->
            val user = call.user()
            val rec = owned(user, call.int(1))
            update(rec, call.json(ApiCard::class.java))
            json(out(rec, user, call.base))
        }
        r.on("DELETE", "cards/{id}") { call ->
            val rec = owned(call.user(), call.int(1))
            delete(rec)
            Reply.Empty
        }
        r.on("PUT", "cards/{id}/image") { call ->
            val rec = owned(call.user(), call.int(1))
            val path = storeFile(call.image())
            rec.data.image?.let { dropFile(it) }
            rec.data = rec.data.copy(image = path)
            text(path)
        }
        r.on("DELETE", "cards/{id}/image") { call ->
            val rec = owned(call.user(), call.int(1))
            rec.data.image?.let { dropFile(it) }
            rec.data = rec.data.copy(image = null)
            Reply.Empty
        }
    }

    fun newToken(): String {
        var t: String
        do t = Store.token() while (Store.tokens.containsKey(t))
        return t
    }

    /** A card as sent by a client, less what the server decides (ids, tokens, links, isMyCard). */
    fun clean(card: ApiCard): ApiCard = card.copy(
        id = 0,
        phones = card.phones.orEmpty().filterNotNull(),
        socialAccounts = card.socialAccounts.orEmpty().filterNotNull(),
        connectionToken = null, connectionUrl = null, exchangeUrl = null, isMyCard = null,
        image = card.image?.takeIf { it.startsWith("http") || it.startsWith("/files/") },
    )

    /** Takes a client's edit; the image changes only through cards/{id}/image (or a served path). */
    fun update(rec: CardRec, input: ApiCard) {
        val c = clean(input)
        rec.data = c.copy(id = rec.id, image = c.image ?: rec.data.image)
    }

    /** The card as [viewer] sees it: links from the token (a contact copy shows its source's while there is one). */
    fun out(rec: CardRec, viewer: User?, base: String): ApiCard {
        val token = rec.sourceCardId?.let { Store.cards[it]?.token } ?: rec.token
        return rec.data.copy(
            id = rec.id,
            phones = rec.data.phones.orEmpty(),
            socialAccounts = rec.data.socialAccounts.orEmpty(),
            connectionToken = token,
            connectionUrl = token?.let { "$base/rapidcard/c/$it" },
            exchangeUrl = token?.let { "$base/rapidcard/x/$it" },
            isMyCard = rec.kind == CardKind.MY && viewer != null && rec.ownerId == viewer.id,
        )
    }

    /** My cards and my contact copies, or a seeded organizer / speaker card. */
    fun readable(user: User, id: Int): CardRec {
        val rec = Store.cards[id] ?: notFound("card $id")
        if (rec.ownerId == user.id || rec.kind == CardKind.ORGANIZER || rec.kind == CardKind.SEED) return rec
        notFound("card $id")
    }

    fun owned(user: User, id: Int): CardRec {
        val rec = Store.cards[id] ?: notFound("card $id")
        if (rec.ownerId != user.id) notFound("card $id")
        return rec
    }

    fun ownedMyCard(user: User, id: Int): CardRec =
        owned(user, id).takeIf { it.kind == CardKind.MY } ?: notFound("card $id")

    fun byToken(token: String): CardRec? = Store.tokens[token]?.let { Store.cards[it] }

    /** Deletes a card; deleting a contact's card deletes that contact too. */
    fun delete(rec: CardRec) {
        Store.cards.remove(rec.id)
        Store.tokens.remove(rec.token)
        rec.data.image?.let { dropFile(it) }
        Store.codes.values.removeIf { it.cardId == rec.id }
        if (rec.kind == CardKind.CONTACT) Store.connections.values.removeIf { it.contactCardId == rec.id }
    }

    /** A copy for another owner, with its own copy of the image file. */
    fun copyOf(card: ApiCard): ApiCard = clean(card).let { c -> c.copy(image = c.image?.let { copyFile(it) }) }

    fun copyFile(path: String): String = Store.files[path]?.takeIf { !path.startsWith("/files/seed/") }?.let { storeFile(it) } ?: path

    fun storeFile(bytes: ByteArray): String = Store.newFilePath().also { Store.files[it] = bytes }

    fun dropFile(path: String) { Store.files.remove(path) }

    /** GET /files/...: uploaded images; /files/seed/<name>.jpg are drawn on first use. */
    fun serveFile(ex: HttpExchange): Reply {
        if (ex.requestMethod.uppercase() != "GET") throw HttpError(405, "method not allowed")
        val path = ex.requestURI.path
        val bytes = synchronized(Store) {
            Store.files[path] ?: if (path.startsWith("/files/seed/")) drawSeedImage(path).also { Store.files[path] = it } else null
        } ?: notFound(path)
        return Reply.Bytes(bytes, "image/jpeg")
    }

    private fun drawSeedImage(path: String): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val name = path.substringAfterLast('/').substringBeforeLast('.').replace('-', ' ')
        val img = BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = (name.hashCode() and 0xff) / 255f
        g.color = Color.getHSBColor(hue, 0.45f, 0.85f)
        g.fillRect(0, 0, img.width, img.height)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 30)
        val w = g.fontMetrics.stringWidth(name)
        g.drawString(name, maxOf(10, (img.width - w) / 2), img.height / 2 + 10)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }
}
