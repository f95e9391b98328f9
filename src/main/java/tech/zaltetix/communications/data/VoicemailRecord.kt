/*
 * One voicemail recording with a required id; every other field is optional and null by default.
 */
package tech.zaltetix.communications.data

data class VoicemailRecord(
    val id: String,
    val fileName: String? = null,
    val recordingStartedAt: String? = null,
    val durationSeconds: Int? = null,
    val callRecord: VoicemailCall? = null,
)
