/*
 * Declares the mobile portal's HTTP endpoints as Retrofit suspend functions, and Retrofit
 * generates the implementation at runtime. Each call suspends until the response body is decoded
 * into the declared type. List endpoints page through results with a cursor query parameter. Phone
 * verification takes two calls: requestPhoneVerification returns a verificationId, which
 * confirmPhone then sends back together with the code.
 */
package tech.zaltetix.communications.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface PortalApi {
    /**
     * Every path starts with a slash, so Retrofit resolves it against the host root and drops any
     * path set on the base URL.
     */
    @GET("/api/mobile/v1/bootstrap")
    suspend fun bootstrap(): BootstrapResponse

    @POST("/api/mobile/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("/api/mobile/v1/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): TokenResponse

    @POST("/api/mobile/v1/auth/logout")
    suspend fun logout(): Map<String, Boolean>

    /**
     * A null cursor leaves the query parameter out, so voicemail() with no argument sends no
     * cursor at all.
     */
    @GET("/api/mobile/v1/voicemail")
    suspend fun voicemail(@Query("cursor") cursor: String? = null): VoicemailResponse

    /**
     * Returns the raw body instead of a decoded object, and the caller reads the audio bytes and
     * must close it to release the connection.
     */
    @GET("/api/mobile/v1/voicemail/{id}/play")
    suspend fun voicemailAudio(@Path("id") id: String): ResponseBody

    @GET("/api/mobile/v1/sms/conversations")
    suspend fun conversations(@Query("cursor") cursor: String? = null): SmsConversationsResponse

    @GET("/api/mobile/v1/sms/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: String,
        @Query("cursor") cursor: String? = null
    ): SmsMessagesResponse

    @POST("/api/mobile/v1/sms/conversations")
    suspend fun createConversation(
        @Body request: CreateConversationRequest
    ): ConversationResponse

    @POST("/api/mobile/v1/sms/conversations/{id}/messages")
    suspend fun sendMessage(
        @Path("id") id: String,
        @Body request: SendMessageRequest
    ): MessageResponse

    @GET("/api/mobile/v1/fax")
    suspend fun faxJobs(@Query("cursor") cursor: String? = null): FaxJobsResponse

    /**
     * The idempotency key is sent twice, as the idempotency-key header and as a form part, through
     * two separate parameters. The file part carries its own name and filename, so its annotation
     * has none.
     */
    @Multipart
    @POST("/api/mobile/v1/fax")
    suspend fun sendFax(
        @Header("idempotency-key") key: String,
        @Part("fromNumberId") fromNumberId: RequestBody,
        @Part("remoteNumber") remoteNumber: RequestBody,
        @Part("idempotencyKey") idempotencyKey: RequestBody,
        @Part file: MultipartBody.Part
    ): FaxJobResponse

    @PATCH("/api/mobile/v1/device")
    suspend fun updateDevice(@Body update: DeviceUpdate): Map<String, Any>

    @POST("/api/mobile/v1/device/verify-phone/request")
    suspend fun requestPhoneVerification(@Body request: PhoneVerificationRequest): PhoneVerificationResponse

    @POST("/api/mobile/v1/device/verify-phone/confirm")
    suspend fun confirmPhone(@Body request: PhoneConfirmationRequest): PhoneConfirmationResponse

    /**
     * extension has no default, so every caller must pass it, even as null, which omits it like
     * the other null filters. recorded is sent as true or false.
     */
    @GET("/api/mobile/v1/calls")
    suspend fun calls(
        @Query("extension") extension: String?,
        @Query("cursor") cursor: String? = null,
        @Query("direction") direction: String? = null,
        @Query("status") status: String? = null,
        @Query("recorded") recorded: Boolean? = null
    ): CallsResponse

    @POST("/api/mobile/v1/calls")
    suspend fun startCall(@Body request: StartCallRequest): StartCallResponse

    @POST("/api/mobile/v1/calls/prepare")
    suspend fun prepareCall(@Body request: PrepareCallRequest): PrepareCallResponse

    @POST("/api/mobile/v1/calls/{id}/events")
    suspend fun callEvent(
        @Path("id") id: String,
        @Body request: CallEventRequest
    ): Map<String, Boolean>
}
