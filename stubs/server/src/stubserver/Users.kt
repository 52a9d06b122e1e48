// Stand-in for the app's own server (not the real service): devices and users.
// POST devices makes a device token and an anonymous user for it, so a device that is not logged
// in can still have cards and contacts. Logging in (e-mail or phone with a one-time code, or a
// social account) gives that user an identity; if the identity already has a user, the device's
// cards, contacts and events move to that user and the device becomes that user's.
// The one-time code goes to the log (where a mail or SMS would carry it) and to ServerState.loginCode.
package stubserver

object Users {
    const val TYPE_EMAIL = 0
    const val TYPE_PHONE = 1

    fun routes(r: Router) {
        r.on("POST", "devices") { call ->
            val info = call.json(ApiDevice::class.java)
            val token = Store.token(32)
            val user = Store.newUser()
            Store.devices[token] = DeviceRec(token, user.id, info.copy(token = token, userId = user.id))
            Http.log("device registered: user ${user.id} (${info.type}, ${info.osVersion})")
            text(token)
        }
        r.on("PUT", "devices") { call ->
            val device = call.device()
            device.info = call.json(ApiDevice::class.java).copy(token = device.token, userId = device.userId)
            Reply.Empty
        }
        r.on("POST", "devices/token") { call ->
            val device = call.device()
            val raw = String(call.body, Charsets.UTF_8).trim()
            // the app sends the push token as a JSON string literal: "abc"
            device.pushToken = runCatching { Http.gson.fromJson(raw, String::class.java) }.getOrNull() ?: raw
            Reply.Empty
        }
        r.on("GET", "devices/config") { call -> json(config(call.base)) }

        r.on("GET", "user/isloggedin") { call ->
            // true when the device's user has signed in (e-mail, phone or a social login); false for an
            // anonymous user that skipped sign-in, and for an unknown token (as after a restart)
            val device = call.deviceToken?.let { Store.devices[it] }
            text(device != null && !Store.userOf(device).anonymous)
        }
        r.on("GET", "user/id") { call -> text(call.user().id) }
        r.on("POST", "user") { call -> requestLogin(call) }
        r.on("POST", "user/confirm") { call ->
            val device = call.device()
            val pending = Store.pendingLogins[device.token] ?: badRequest("no login waits for a code")
            // the app reads a 404 as a wrong code (login/enter_value/Fragment, jobs.md B2)
            if (call.field("code").trim() != pending.code) throw HttpError(404, "wrong code")
            Store.pendingLogins.remove(device.token)
            login(device, pending.identity)
            Reply.Empty
        }
        r.on("DELETE", "user") { call ->
            val device = call.device()
            device.userId = Store.newUser().id
            Store.pendingLogins.remove(device.token)
            Reply.Empty
        }
    }

    fun config(base: String) = ApiConfig(
        shareCardTemplate = "$base/rapidcard/x/{token}",
        eventUrlTemplate = "$base/rapidcard/e/{token}",
        connectionUrlTemplate = "$base/rapidcard/c/{token}",
        publishingUrlTemplate = "$base/rapidcard/p/{token}",
        posterUrlTemplate = "$base/rapidcard/poster/{token}",
        banner = null,
        aboutUrl = "$base/rapidcard/about",
    )

    private fun requestLogin(call: Call): Reply {
        val device = call.device()
        val type = call.field("type").trim().toIntOrNull() ?: badRequest("type must be a number")
        val key = call.field("key").trim()
        if (key.isEmpty()) badRequest("empty key")
        when (type) {
            TYPE_EMAIL, TYPE_PHONE -> {
                if (type == TYPE_EMAIL && !key.contains('@')) badRequest("not an e-mail: $key")
                if (type == TYPE_PHONE && key.count { it.isDigit() } < 5) badRequest("not a phone: $key")
                val identity = identity(type, key)
                val code = Store.digits(6)
                Store.pendingLogins[device.token] = PendingLogin(identity, key, code)
                Store.loginCodes[key] = code
                Store.loginCodes[normaliseKey(key)] = code
                println("[stub-server] login code for $key: $code")
                return text("code sent to $key")
            }
            2, 3, 4 -> {
                // LinkedIn, Facebook, Google: key is the account id, secret its token; accepted as is
                if (call.form["secret"].isNullOrBlank()) badRequest("missing secret")
                login(device, identity(type, key))
                return Reply.Empty
            }
            else -> badRequest("unknown login type $type")
        }
    }

    /** e-mail lower-cased; phone as + and digits. */
    fun normaliseKey(key: String): String =
        if (key.contains('@')) key.trim().lowercase()
        else key.trim().let { k -> (if (k.startsWith("+")) "+" else "") + k.filter { it.isDigit() } }

    fun identity(type: Int, key: String): String = when (type) {
        TYPE_EMAIL -> "email:" + normaliseKey(key)
        TYPE_PHONE -> "phone:" + normaliseKey(key)
        else -> "social:$type:${key.trim()}"
    }

    /** The user that has logged in with this e-mail or phone, if any. */
    fun userByEmail(email: String): User? = Store.identities["email:" + normaliseKey(email)]?.let { Store.users[it] }
    fun userByPhone(phone: String): User? = Store.identities["phone:" + normaliseKey(phone)]?.let { Store.users[it] }

    private fun login(device: DeviceRec, identity: String) {
        val current = Store.userOf(device)
        val existing = Store.identities[identity]?.let { Store.users[it] }
        val target = when {
            existing != null -> existing
            current.anonymous -> current
            else -> Store.newUser() // logged in as someone else: a new user for the new identity
        }
        if (current.anonymous && current.id != target.id) moveAll(current, target)
        target.identities += identity
        Store.identities[identity] = target.id
        device.userId = target.id
        Http.log("device logged in as user ${target.id} ($identity)")
    }

    /** Gives everything of [from] (an anonymous device user) to [to]. */
    private fun moveAll(from: User, to: User) {
        Store.cards.values.filter { it.ownerId == from.id }.forEach { it.ownerId = to.id }
        val followed = Store.connections.values.filter { it.ownerId == to.id && it.organizerFollow }.map { it.contactCardId }.toSet()
        for (c in Store.connections.values.filter { it.ownerId == from.id }.toList()) {
            if (c.organizerFollow && c.contactCardId in followed) Store.connections.remove(c.id) else c.ownerId = to.id
        }
        // contacts of one's own cards, from when the two were different users, go
        Store.connections.values.filter { it.ownerId == to.id && Contacts.sourceOf(it)?.first?.id == to.id }.forEach { Contacts.delete(it) }
        // and of two contacts copied from the same card, the older one stays
        Store.connections.values.filter { it.ownerId == to.id && !it.organizerFollow }
            .groupBy { Store.cards[it.contactCardId]?.sourceCardId }
            .filterKeys { it != null }.values.flatMap { it.sortedBy { c -> c.id }.drop(1) }
            .forEach { Contacts.delete(it) }
        Store.events.values.filter { it.creatorId == from.id }.forEach { it.creatorId = to.id }
        to.followedEvents += from.followedEvents
        from.ratings.forEach { (k, v) -> to.ratings.putIfAbsent(k, v) }
        to.checkins += from.checkins
        to.badge += from.badge
        Store.users.remove(from.id)
    }
}
