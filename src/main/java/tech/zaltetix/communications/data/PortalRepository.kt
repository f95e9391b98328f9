/*
 * Connects the app to the portal's REST API and keeps one shared instance per process. Every
 * portal call goes through a Retrofit service whose OkHttp client adds a JSON Accept header and
 * the bearer token that TokenStore currently holds. When a request is rejected with 401, the
 * client's authenticator refreshes the tokens through a second Retrofit service that has neither
 * the interceptor nor the authenticator, and then repeats the request once. Authenticated calls
 * carry a token only after login has saved one, and logout or switchAccount changes which tokens
 * later requests use. Voicemail audio is streamed into the cache directory, and fax documents are
 * read into memory and uploaded as multipart form data.
 */
package tech.zaltetix.communications.data

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import tech.zaltetix.communications.BuildConfig

class PortalRepository private constructor(private val context: Context) {
    private val tokens = TokenStore(context)
    /**
     * Monitor that makes token refreshes run one at a time, so that several requests failing with
     * 401 together do not each use the refresh token.
     */
    private val refreshLock = Any()

    /**
     * The portal's address: BuildConfig.PORTAL_BASE_URL unless the system property
     * "portal.baseUrl" points the app at another portal, such as one on this machine.
     */
    private val baseUrl = System.getProperty("portal.baseUrl", BuildConfig.PORTAL_BASE_URL)

    private val moshiFactory = MoshiConverterFactory.create(
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build(),
    )

    /**
     * Uses a bare OkHttpClient, so the refresh call sends no stale bearer token and cannot
     * re-enter refreshRequest through the authenticator.
     */
    private val refreshApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(moshiFactory)
        .build()
        .create(PortalApi::class.java)

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder().header("Accept", "application/json")
            // The token is read again for every request, so a refresh or an account switch affects
            // the next request; with no token, no Authorization header is sent.
            tokens.accessToken?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }
        .authenticator { _, response ->
            refreshRequest(response)
        }
        .build()

    private val api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(moshiFactory)
        .build()
        .create(PortalApi::class.java)

    @Throws(TwoFactorRequiredException::class)
    suspend fun login(
        email: String,
        password: String,
        fcmToken: String?,
        twoFactorCode: String? = null,
    ): BootstrapResponse {
        // The device's ANDROID_ID is the installationId; the !! below throws NullPointerException
        // if the system returns null.
        val installationId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )
        val response = api.login(
            LoginRequest(
                email = email,
                password = password,
                installationId = installationId!!,
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                appVersion = BuildConfig.VERSION_NAME,
                fcmToken = fcmToken,
                twoFactorCode = twoFactorCode,
            ),
        )
        // The caller is expected to catch this and call login again with twoFactorCode set; if the
        // server names no method, "totp" is used.
        if (response.requiresTwoFactor) {
            throw TwoFactorRequiredException(response.method ?: "totp")
        }
        // A missing access or refresh token throws before anything is saved, so a failed login
        // leaves the stored tokens unchanged; a missing expiry becomes 900.
        tokens.save(
            TokenResponse(
                accessToken = response.accessToken
                    ?: throw IllegalArgumentException("The server did not return an access token."),
                accessExpiresIn = response.accessExpiresIn ?: 900,
                refreshToken = response.refreshToken
                    ?: throw IllegalArgumentException("The server did not return a refresh token."),
                user = response.user,
                device = response.device,
            ),
        )
        // Runs only after save, so the interceptor attaches the token that was just issued.
        val bootstrap = api.bootstrap()
        tokens.rememberAccount(bootstrap.user)
        return bootstrap
    }

    suspend fun bootstrap(): BootstrapResponse {
        val response = api.bootstrap()
        tokens.rememberAccount(response.user)
        return response
    }
    suspend fun startCall(request: StartCallRequest): StartCallResponse = api.startCall(request)
    suspend fun prepareCall(
        extension: String,
        callId: String? = null,
    ): PrepareCallResponse = api.prepareCall(PrepareCallRequest(extension, callId))

    suspend fun callEvent(
        callId: String,
        status: String,
        detail: String? = null,
    ): Map<String, Boolean> = api.callEvent(callId, CallEventRequest(status, detail))
    suspend fun calls(
        extension: String,
        cursor: String? = null,
        direction: String? = null,
        status: String? = null,
        recorded: Boolean? = null,
    ): CallsResponse = api.calls(extension, cursor, direction, status, recorded)
    suspend fun conversations(cursor: String? = null): SmsConversationsResponse =
        api.conversations(cursor)

    suspend fun createConversation(
        localNumberId: String,
        remoteNumber: String,
    ): SmsConversationSummary = api.createConversation(
        CreateConversationRequest(localNumberId = localNumberId, remoteNumber = remoteNumber),
    ).conversation

    suspend fun messages(conversationId: String, cursor: String? = null): SmsMessagesResponse =
        api.messages(conversationId, cursor)

    /**
     * The key is sent as idempotencyKey; a retry should pass the key from the first attempt,
     * because the default creates a new UUID on every call.
     */
    suspend fun sendMessage(
        conversationId: String,
        message: String,
        key: String = UUID.randomUUID().toString(),
    ): SmsMessage = api.sendMessage(
        conversationId,
        SendMessageRequest(message = message, idempotencyKey = key),
    ).message

    suspend fun voicemail(cursor: String? = null): VoicemailResponse = api.voicemail(cursor)

    @Throws(IOException::class)
    suspend fun voicemailAudio(id: String): File {
        // Keeps only letters, digits, '_' and '-', so the id cannot add path parts to the file
        // name; for example "../a.b" becomes "ab". Fetching the same id again overwrites the
        // cached file.
        val safeId = id.replace(Regex("[^a-zA-Z0-9_-]"), "")
        val file = File(context.cacheDir, "voicemail-$safeId.audio")
        // Both streams are closed by use, even when the copy throws.
        api.voicemailAudio(id).byteStream().use { audio ->
            file.outputStream().use { output -> audio.copyTo(output) }
        }
        return file
    }

    suspend fun faxJobs(cursor: String? = null): FaxJobsResponse = api.faxJobs(cursor)

    @Throws(FileNotFoundException::class)
    suspend fun sendFax(
        fromNumberId: String,
        remoteNumber: String,
        document: Uri,
        key: String = UUID.randomUUID().toString(),
    ): FaxJobSummary {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(document) ?: "application/octet-stream"
        // The whole document is read into memory before the size check below.
        val bytes = resolver.openInputStream(document)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("The selected document cannot be opened.")
        // The limit is 15 × 1024 × 1024 = 15,728,640 bytes.
        if (bytes.size > 15 * 1024 * 1024) {
            throw IllegalArgumentException("Fax documents must be 15 MB or smaller.")
        }
        // Takes the text after the last '/', keeps at most its last 120 characters, and falls back
        // to "fax-document" when the Uri has no path segment.
        val originalName = document.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeLast(120)
            ?: "fax-document"
        val filePart = MultipartBody.Part.createFormData(
            "file",
            originalName,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )
        val textMediaType = "text/plain".toMediaTypeOrNull()
        // The same key goes both as its own argument and as the idempotencyKey form field.
        return api.sendFax(
            key = key,
            fromNumberId = fromNumberId.toRequestBody(textMediaType),
            remoteNumber = remoteNumber.toRequestBody(textMediaType),
            idempotencyKey = key.toRequestBody(textMediaType),
            file = filePart,
        ).job
    }

    suspend fun updateDevice(update: DeviceUpdate): Map<String, Any> =
        api.updateDevice(update)

    suspend fun requestPhoneVerification(number: String): PhoneVerificationResponse =
        api.requestPhoneVerification(PhoneVerificationRequest(number))

    suspend fun confirmPhone(
        verificationId: String,
        code: String,
    ): PhoneConfirmationResponse = api.confirmPhone(
        PhoneConfirmationRequest(verificationId = verificationId, code = code),
    )

    suspend fun logout() {
        // A failed server logout is ignored, so the local account is always removed.
        runCatching { api.logout() }
        tokens.removeActiveAccount()
    }

    /**
     * Checks only whether a token exists, not whether it has expired.
     */
    fun hasSession(): Boolean = tokens.accessToken != null
    fun accounts(): List<SavedAccount> = tokens.accounts()
    fun activeAccountId(): String? = tokens.activeAccountId()
    fun switchAccount(accountId: String): Boolean = tokens.activate(accountId)

    // Reuses a token refreshed by another request if there is one; otherwise refreshes it once.
    private fun refreshRequest(response: Response): Request? {
        // Allows a single retry. The first 401 has a count of 1 and is retried; if the retried
        // request also gets 401, the count is 2 and null gives up, returning that 401 to the
        // caller.
        if (responseCount(response) >= MAX_AUTH_ATTEMPTS) return null
        synchronized(refreshLock) {
            val failedToken = response.request.header("Authorization")?.removePrefix("Bearer ")
            // A stored token that differs from the rejected one means another request has already
            // refreshed, so the request is repeated with that token and no refresh call is made.
            tokens.accessToken
                ?.takeIf { it.isNotBlank() && it != failedToken }
                ?.let { return response.request.newBuilder().header("Authorization", "Bearer $it").build() }
            val refreshToken = tokens.refreshToken ?: return null
            val refreshed = runCatching {
                // The authenticator is synchronous, so the suspend refresh call blocks the OkHttp
                // thread while it holds refreshLock.
                runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }
            }.getOrElse {
                // Any refresh failure clears all stored tokens, which ends the session.
                tokens.clear()
                return null
            }
            tokens.save(refreshed)
            return response.request.newBuilder()
                .header("Authorization", "Bearer ${refreshed.accessToken}")
                .build()
        }
    }

    /**
     * Counts this response plus every earlier response in its chain of retries.
     */
    private fun responseCount(response: Response): Int {
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count += 1
            prior = prior.priorResponse
        }
        return count
    }

    companion object {
        private const val MAX_AUTH_ATTEMPTS = 2

        @Volatile
        private var instance: PortalRepository? = null

        fun get(context: Context): PortalRepository = instance ?: synchronized(this) {
            instance ?: PortalRepository(context.applicationContext).also { instance = it }
        }
    }
}
