/*
 * One page of voicemail recordings, plus an optional cursor string that is null by default.
 */
package tech.zaltetix.communications.data

data class VoicemailResponse(
    val recordings: List<VoicemailRecord>,
    val nextCursor: String? = null,
)
