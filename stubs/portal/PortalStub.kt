// Stand-in for the company portal, used by the app's tests and the device run: a small HTTP
// server on 127.0.0.1 that serves /api/mobile/v1 from in-memory state seeded by seed.json.
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import tech.zaltetix.communications.data.*

/** Answered as the status code with the body {"error": message}. */
class HttpError(val status: Int, message: String) : Exception(message)

/** One per (user, installationId); made on that pair's first login. */
data class Device(
    val id: String,
    val userId: String,
    val installationId: String,
    val name: String,
    val callMode: String,
    val fcmToken: String? = null,
    val verifiedCellNumber: String? = null,
) {
    fun summary() = MobileDeviceSummary(id, callMode, verifiedCellNumber)
}

private class Session(val userId: String, val deviceId: String) {
    var accessToken = ""
    var refreshToken: String? = null
    var expiresAt = 0L
}

private data class Verification(
    val id: String,
    val deviceId: String,
    val number: String,
    val code: String,
    val expiresAt: Long,
)

class PortalStub private constructor(private val seed: Seed, port: Int) {
    private val lock = Any()
    private val callList = seed.calls.toMutableList()
    private val conversationList = seed.conversations.map { it.copy(messages = emptyList()) }.toMutableList()
    private val messageMap = seed.conversations.associate { it.id to it.messages.toMutableList() }.toMutableMap()
    private val faxList = seed.faxJobs.toMutableList()
    private val deviceList = mutableListOf<Device>()
    private val sessions = mutableListOf<Session>()
    private val emailCodes = mutableMapOf<String, String>()
    private val verifications = mutableListOf<Verification>()
    private val startedCalls = mutableMapOf<String, StartCallResponse>()
    private val sentMessages = mutableMapOf<String, SmsMessage>()
    private val sentFaxes = mutableMapOf<String, FaxJobSummary>()
    private val counters = mutableMapOf<String, Int>()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    init {
        server.executor = executor
        server.createContext("/") { handle(it) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The last email two-factor or phone-verification code "sent". */
    @Volatile
    var lastCode: String? = null
        private set

    // Snapshots of the in-memory state, for assertions.
    val calls: List<CallRecord> get() = synchronized(lock) { callList.toList() }
    val conversations: List<SmsConversationSummary> get() = synchronized(lock) { conversationList.toList() }
    val messages: Map<String, List<SmsMessage>>
        get() = synchronized(lock) { messageMap.mapValues { it.value.toList() } }
    val faxJobs: List<FaxJobSummary> get() = synchronized(lock) { faxList.toList() }
    val devices: List<Device> get() = synchronized(lock) { deviceList.toList() }

    /** Every live access token becomes expired, so the next app call gets 401 and refreshes. */
    fun expireAccessTokens() = synchronized(lock) { sessions.forEach { it.expiresAt = 0L } }

    /** Every refresh token stops working, so the next refresh gets 401. */
    fun revokeRefreshTokens() = synchronized(lock) { sessions.forEach { it.refreshToken = null } }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json"
        val bytes = try {
            val body = exchange.requestBody.readBytes()
            when (val reply = synchronized(lock) { route(exchange, body) }) {
                is ByteArray -> reply.also { type = "audio/wav" }
                else -> moshi.adapter(Any::class.java).toJson(reply).toByteArray()
            }
        } catch (error: Exception) {
            if (error !is HttpError) error.printStackTrace()
            status = (error as? HttpError)?.status ?: 500
            moshi.adapter(Any::class.java).toJson(mapOf("error" to (error.message ?: "Server error."))).toByteArray()
        }
        exchange.responseHeaders["Content-Type"] = type
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Any {
        val path = exchange.requestURI.path
        if (!path.startsWith(PREFIX)) throw HttpError(404, "Not found.")
        val p = path.removePrefix(PREFIX).trim('/').split('/')
        val q = query(exchange.requestURI.rawQuery)
        // "*" in a shape matches any one path segment.
        fun on(method: String, vararg shape: String) = exchange.requestMethod == method && p.size == shape.size &&
            shape.indices.all { shape[it] == "*" || shape[it] == p[it] }
        if (on("POST", "auth", "login")) return login(read(body))
        if (on("POST", "auth", "refresh")) return refresh(read(body))
        val handler: (Session) -> Any = when {
            on("POST", "auth", "logout") -> { s -> sessions.remove(s); OK }
            on("GET", "bootstrap") -> ::bootstrap
            on("GET", "calls") -> { _ -> listCalls(q) }
            on("POST", "calls") -> { s -> startCall(s, read(body)) }
            on("POST", "calls", "prepare") -> { _ -> prepareCall(read(body)) }
            on("POST", "calls", "*", "events") -> { _ -> callEvent(p[1], read(body)) }
            on("GET", "sms", "conversations") -> { _ ->
                val (items, next) = page(conversationList.newestFirst { it.lastMessageAt }, q)
                SmsConversationsResponse(items, next)
            }
            on("POST", "sms", "conversations") -> { _ -> createConversation(read(body)) }
            on("GET", "sms", "conversations", "*", "messages") -> { _ -> listMessages(p[2], q) }
            on("POST", "sms", "conversations", "*", "messages") -> { s -> sendMessage(s, p[2], read(body)) }
            on("GET", "voicemail") -> { _ ->
                val (items, next) = page(seed.voicemails.newestFirst { it.recordingStartedAt }, q)
                VoicemailResponse(items, next)
            }
            on("GET", "voicemail", "*", "play") -> { _ ->
                val record = seed.voicemails.find { it.id == p[1] } ?: throw HttpError(404, "Unknown voicemail.")
                toneWav(record.durationSeconds ?: 1)
            }
            on("GET", "fax") -> { _ ->
                val (items, next) = page(faxList.newestFirst { it.createdAt }, q)
                FaxJobsResponse(items, next)
            }
            on("POST", "fax") -> { s -> sendFax(s, exchange, body) }
            on("PATCH", "device") -> { s -> updateDevice(s, read(body)) }
            on("POST", "device", "verify-phone", "request") -> { s -> requestPhone(s, read(body)) }
            on("POST", "device", "verify-phone", "confirm") -> { s -> confirmPhone(s, read(body)) }
            else -> throw HttpError(404, "Not found.")
        }
        return handler(session(exchange))
    }

    private fun session(exchange: HttpExchange): Session {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return sessions.find { it.accessToken == token && it.expiresAt > System.currentTimeMillis() }
            ?: throw HttpError(401, "The access token is missing, unknown or expired.")
    }

    private fun login(request: LoginRequest): LoginResponse {
        val user = seed.users.find { it.email.equals(request.email.trim(), ignoreCase = true) }
            ?.takeIf { it.password == request.password }
            ?: throw HttpError(401, "The email or password is not correct.")
        val code = request.twoFactorCode?.trim()?.takeIf { it.isNotEmpty() }
        if (user.twoFactor != null && code == null) {
            if (user.twoFactor == "email") {
                emailCodes[user.id] = sixDigits().also { sendCode("email code for ${user.email}", it) }
            }
            return LoginResponse(requiresTwoFactor = true, method = user.twoFactor)
        }
        val codeOk = when (user.twoFactor) {
            null -> true
            "email" -> emailCodes[user.id] == code
            else -> totpMatches(user.totpSecret.orEmpty(), code.orEmpty())
        }
        if (!codeOk) throw HttpError(401, "The two-factor code is not correct.")
        emailCodes.remove(user.id)
        val found = deviceList.find { it.userId == user.id && it.installationId == request.installationId }
        val device = (found ?: Device(nextId("dev"), user.id, request.installationId, "", seed.defaultCallMode))
            .copy(name = request.deviceName, fcmToken = request.fcmToken ?: found?.fcmToken)
        deviceList.removeAll { it.id == device.id }
        deviceList.add(device)
        val session = Session(user.id, device.id).also { sessions.add(it) }
        val tokens = rotate(session)
        return LoginResponse(
            accessToken = tokens.accessToken,
            accessExpiresIn = tokens.accessExpiresIn,
            refreshToken = tokens.refreshToken,
            user = tokens.user,
            device = tokens.device,
        )
    }

    private fun refresh(request: RefreshRequest): TokenResponse {
        val session = sessions.find { it.refreshToken == request.refreshToken }
            ?: throw HttpError(401, "The refresh token is not valid.")
        return rotate(session)
    }

    /** New access and refresh tokens; the old ones stop working. */
    private fun rotate(session: Session): TokenResponse {
        session.accessToken = randomHex()
        session.refreshToken = randomHex()
        session.expiresAt = System.currentTimeMillis() + seed.accessExpiresIn * 1000L
        return TokenResponse(
            session.accessToken,
            seed.accessExpiresIn,
            session.refreshToken!!,
            user(session).toMobileUser(),
            device(session).summary(),
        )
    }

    private fun bootstrap(session: Session) = BootstrapResponse(
        apiVersion = 1,
        user = user(session).toMobileUser(),
        device = device(session).summary(),
        extensions = seed.extensions,
        numbers = seed.numbers,
        appUpdate = seed.appUpdate,
    )

    /** Newest first by startedAt; each given parameter filters. */
    private fun listCalls(q: Map<String, String>): CallsResponse {
        val rows = callList.filter { call ->
            q["extension"]?.let { it == call.extension } != false &&
                q["direction"]?.let { it == call.direction } != false &&
                q["status"]?.let { it == call.status } != false &&
                q["recorded"]?.let { it.toBoolean() == call.recordingAvailable } != false
        }
        val (items, next) = page(rows.newestFirst { it.startedAt }, q)
        return CallsResponse(items, next)
    }

    private fun startCall(session: Session, request: StartCallRequest): StartCallResponse {
        val key = "${session.userId}:${request.idempotencyKey}"
        startedCalls[key]?.let { return it }
        val ext = extension(request.sourceExtension)
        val device = device(session)
        var mode = if (request.mode == "data" || request.mode == "callback") request.mode else device.callMode
        if (mode == "data" && request.networkHealth.rttMs > 1000) mode = "callback"
        if (mode == "callback" && device.verifiedCellNumber == null) {
            throw HttpError(409, "Verify a cell number in Settings to use Callback.")
        }
        val target = seed.extensions.find { it.extension == request.destination || it.number == request.destination }
        val call = CallRecord(
            id = nextId("call"),
            pbxBoxId = ext.pbxBoxId,
            extension = request.sourceExtension,
            direction = "outbound",
            callerNumber = ext.number,
            callerName = ext.name,
            destination = request.destination,
            destinationName = target?.name,
            destinationExtension = target?.extension,
            status = if (mode == "data") "connecting" else "ringing",
            startedAt = now(),
        )
        callList.add(call)
        val data = mode == "data"
        return StartCallResponse(call, mode, if (data) sip(ext) else null, if (data) request.destination else null)
            .also { startedCalls[key] = it }
    }

    private fun prepareCall(request: PrepareCallRequest): PrepareCallResponse =
        PrepareCallResponse(sip(extension(request.sourceExtension)), request.sourceExtension, 900)

    private fun callEvent(id: String, request: CallEventRequest): Any {
        callList.update("call", { it.id == id }) { call ->
            when (request.status) {
                "active" -> call.copy(status = "active", answeredAt = now())
                "ended" -> call.copy(
                    status = "ended",
                    endedAt = now(),
                    durationSeconds = call.answeredAt
                        ?.let { Duration.between(Instant.parse(it), Instant.now()).seconds.toInt() } ?: 0,
                )
                "failed" -> call.copy(status = "failed", endedAt = now(), errorMessage = request.detail)
                else -> throw HttpError(422, "Unknown call status ${request.status}.")
            }
        }
        return OK
    }

    private fun createConversation(request: CreateConversationRequest): ConversationResponse {
        val number = seed.numbers.find { it.id == request.localNumberId && it.smsEnabled }
            ?: throw HttpError(422, "localNumberId is not one of your SMS numbers.")
        val remote = request.remoteNumber.trim()
        if (remote.isEmpty()) throw HttpError(422, "remoteNumber is required.")
        val conversation = conversationList.find { it.localNumber.number == number.number && it.remoteNumber == remote }
            ?: SmsConversationSummary(nextId("conv"), remote, localNumber = SmsLocalNumber(number.number, number.label))
                .also { conversationList.add(it); messageMap[it.id] = mutableListOf() }
        return ConversationResponse(conversation)
    }

    /**
     * The first page holds the newest messages; each page is in chronological order (oldest
     * first), and nextCursor leads to older messages. Reading marks the conversation read.
     */
    private fun listMessages(id: String, q: Map<String, String>): SmsMessagesResponse {
        val list = messageMap[id] ?: throw HttpError(404, "Unknown conversation.")
        conversationList.update("conversation", { it.id == id }) { it.copy(unreadCount = 0) }
        val (items, next) = page(list.asReversed(), q)
        return SmsMessagesResponse(items.asReversed(), next)
    }

    private fun sendMessage(session: Session, id: String, request: SendMessageRequest): MessageResponse {
        val list = messageMap[id] ?: throw HttpError(404, "Unknown conversation.")
        val key = "${session.userId}:$id:${request.idempotencyKey}"
        sentMessages[key]?.let { return MessageResponse(it) }
        if (request.message.isBlank()) throw HttpError(422, "The message must not be blank.")
        val message = SmsMessage(nextId("msg"), "outbound", request.message, "sent", now())
        list.add(message)
        sentMessages[key] = message
        conversationList.update("conversation", { it.id == id }) { it.copy(lastMessageAt = message.createdAt) }
        return MessageResponse(message)
    }

    private fun sendFax(session: Session, exchange: HttpExchange, body: ByteArray): FaxJobResponse {
        val parts = parseMultipart(exchange.requestHeaders.getFirst("Content-Type"), body)
        val key = exchange.requestHeaders.getFirst("idempotency-key") ?: parts["idempotencyKey"]?.text
            ?: throw HttpError(422, "An idempotency key is required.")
        sentFaxes["${session.userId}:$key"]?.let { return FaxJobResponse(it) }
        seed.numbers.find { it.id == parts["fromNumberId"]?.text && it.faxEnabled }
            ?: throw HttpError(422, "fromNumberId is not one of your fax numbers.")
        val remote = parts["remoteNumber"]?.text.orEmpty()
        if (remote.isEmpty()) throw HttpError(422, "remoteNumber is required.")
        val file = parts["file"]?.takeIf { it.fileName != null && it.bytes.isNotEmpty() }
            ?: throw HttpError(422, "A file is required.")
        val job = FaxJobSummary(nextId("fax"), "outbound", "queued", remote, file.fileName, pageCount(file), now())
        faxList.add(job)
        sentFaxes["${session.userId}:$key"] = job
        return FaxJobResponse(job)
    }

    private fun updateDevice(session: Session, update: DeviceUpdate): Any {
        if (update.callMode != null && update.callMode !in listOf("data", "callback")) {
            throw HttpError(422, "callMode must be \"data\" or \"callback\".")
        }
        deviceList.update("device", { it.id == session.deviceId }) {
            it.copy(callMode = update.callMode ?: it.callMode, fcmToken = update.fcmToken ?: it.fcmToken)
        }
        return OK
    }

    private fun requestPhone(session: Session, request: PhoneVerificationRequest): PhoneVerificationResponse {
        val number = request.number.trim()
        if (number.isEmpty()) throw HttpError(422, "A phone number is required.")
        // The portal texts this code to the number being verified, but this stub sends nothing:
        // sendCode only prints the code and stores it in lastCode, which is where the device run's
        // {code} step reads it.
        val code = sixDigits().also { sendCode("phone code for $number", it) }
        val expiresAt = System.currentTimeMillis() + 600_000
        val verification = Verification(nextId("ver"), session.deviceId, number, code, expiresAt)
        verifications.add(verification)
        return PhoneVerificationResponse(verification.id, 600)
    }

    private fun confirmPhone(session: Session, request: PhoneConfirmationRequest): PhoneConfirmationResponse {
        val verification = verifications.find { it.id == request.verificationId && it.deviceId == session.deviceId }
            ?: throw HttpError(404, "Unknown verification.")
        if (verification.expiresAt < System.currentTimeMillis()) {
            throw HttpError(422, "The verification code has expired.")
        }
        if (verification.code != request.code.trim()) throw HttpError(422, "The verification code is not correct.")
        verifications.remove(verification)
        deviceList.update("device", { it.id == session.deviceId }) {
            it.copy(verifiedCellNumber = verification.number)
        }
        return PhoneConfirmationResponse(true, verification.number)
    }

    private fun sendCode(label: String, code: String) {
        lastCode = code
        println("[portal] $label: $code")
    }

    private fun user(session: Session) = seed.users.first { it.id == session.userId }

    private fun device(session: Session) = deviceList.first { it.id == session.deviceId }

    private fun extension(name: String): ExtensionSummary =
        seed.extensions.find { it.extension == name } ?: throw HttpError(404, "Unknown extension $name.")

    private fun sip(ext: ExtensionSummary) = SipCredentials(
        wssServer = seed.pbx.wssServer,
        uri = "sip:${ext.extension}@${seed.pbx.sipDomain}",
        authorizationUsername = ext.extension,
        authorizationPassword = seed.pbx.sipPasswords[ext.extension],
    )

    /** call-1001, call-1002, ...: one counter per prefix. */
    private fun nextId(prefix: String) = "$prefix-${1000 + counters.merge(prefix, 1, Int::plus)!!}"

    /** The cursor is the offset of the page's first item; null marks the last page. */
    private fun <T> page(items: List<T>, q: Map<String, String>): Pair<List<T>, String?> {
        val from = q["cursor"]?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw HttpError(400, "Bad cursor.") }
            ?: 0
        val to = minOf(items.size, from + seed.pageSize)
        return items.subList(minOf(from, to), to).toList() to to.takeIf { it < items.size }?.toString()
    }

    private inline fun <reified T> read(body: ByteArray): T =
        runCatching { moshi.adapter(T::class.java).fromJson(String(body, Charsets.UTF_8)) }.getOrNull()
            ?: throw HttpError(400, "Malformed ${T::class.simpleName} body.")

    companion object {
        private const val PREFIX = "/api/mobile/v1/"
        private val OK = mapOf("ok" to true)

        /** Port 0 picks a free port. seedJson overrides the seed file (see readSeed). */
        fun start(port: Int = 0, seedJson: String? = null): PortalStub =
            PortalStub(readSeed(seedJson), port).also { it.server.start() }

        /** Starts the stub alone: port from args[0], default 0 (a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            println("[portal] listening on ${start(args.getOrNull(0)?.toInt() ?: 0).url}")
        }
    }
}

private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Sorted by time, newest first; of equal times the later added comes first. */
private fun <T> List<T>.newestFirst(time: (T) -> String?): List<T> =
    asReversed().sortedByDescending { time(it)?.let(Instant::parse) ?: Instant.EPOCH }

/** Query parameters, decoded; empty values count as absent. */
private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    .filterValues { it.isNotEmpty() }

private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")

/** Replaces the first match with change(match), or answers 404 naming what was looked for. */
private inline fun <T> MutableList<T>.update(what: String, match: (T) -> Boolean, change: (T) -> T): T {
    val i = indexOfFirst(match)
    if (i < 0) throw HttpError(404, "Unknown $what.")
    return change(this[i]).also { this[i] = it }
}
