/*
 * Carries a call status string, with optional detail that defaults to null.
 */
package tech.zaltetix.communications.data

data class CallEventRequest(
    val status: String,
    val detail: String? = null,
)
