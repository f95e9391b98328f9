/*
 * Holds a source extension and an optional call id, which defaults to null.
 */
package tech.zaltetix.communications.data

data class PrepareCallRequest(
    val sourceExtension: String,
    val callId: String? = null,
)
