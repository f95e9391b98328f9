/*
 * Describes one call: parties, destination, timing, status and recording. Only id, destination and
 * status lack defaults.
 */
package tech.zaltetix.communications.data

/**
 * Direction defaults to "unknown"; times stay strings, so parsing is left to callers.
 */
data class CallRecord(
    val id: String,
    val pbxBoxId: String? = null,
    val extension: String? = null,
    val direction: String = "unknown",
    val callerNumber: String? = null,
    val callerName: String? = null,
    val destination: String,
    val destinationName: String? = null,
    val destinationExtension: String? = null,
    val status: String,
    val startedAt: String? = null,
    val answeredAt: String? = null,
    val endedAt: String? = null,
    val durationSeconds: Int? = null,
    val recordingAvailable: Boolean = false,
    val recordingId: String? = null,
    val errorMessage: String? = null,
)
