// Stand-in for the company portal, used by the app's tests and the device run. This file reads
// the one seed file (seed.json) into the app's own data classes, so the shapes cannot drift.
package stubs.portal

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import tech.zaltetix.communications.data.*

internal val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

/** twoFactor is null, "email" or "totp"; totpSecret is the base32 secret for "totp". */
data class SeedUser(
    val id: String,
    val name: String,
    val email: String,
    val password: String,
    val role: String,
    val defaultExtension: String? = null,
    val twoFactor: String? = null,
    val totpSecret: String? = null,
) {
    fun toMobileUser() = MobileUser(id, name, email, role, defaultExtension)
}

/** sipPasswords maps an extension ("101") to its SIP password. */
data class Pbx(
    val wssServer: String,
    val sipDomain: String,
    val sipPasswords: Map<String, String>,
)

/** Conversations carry their messages in chronological order. */
data class Seed(
    val accessExpiresIn: Int,
    val pageSize: Int,
    val defaultCallMode: String,
    val pbx: Pbx,
    val users: List<SeedUser>,
    val extensions: List<ExtensionSummary>,
    val numbers: List<NumberSummary>,
    val calls: List<CallRecord>,
    val conversations: List<SmsConversationSummary>,
    val voicemails: List<VoicemailRecord>,
    val faxJobs: List<FaxJobSummary>,
    val appUpdate: AppUpdateInfo? = null,
)

/**
 * Takes the given JSON, else the file named by -Dportal.seed, else stubs/portal/seed.json under
 * the working directory, else a "seed.json" resource on the class path.
 */
fun readSeed(json: String? = null): Seed {
    val text = json
        ?: System.getProperty("portal.seed")?.let { File(it).readText() }
        ?: File("stubs/portal/seed.json").takeIf { it.isFile }?.readText()
        ?: Seed::class.java.getResource("/seed.json")?.readText()
        ?: error("seed.json not found; pass -Dportal.seed=PATH")
    return requireNotNull(moshi.adapter(Seed::class.java).fromJson(text)) { "seed.json is empty" }
}
