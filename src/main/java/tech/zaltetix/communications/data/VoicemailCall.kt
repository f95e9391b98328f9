/*
 * Holds the optional caller number, caller name and destination extension of a voicemail call.
 */
package tech.zaltetix.communications.data

data class VoicemailCall(
    val callerNumber: String? = null,
    val callerName: String? = null,
    val destinationExtension: String? = null
)
