/*
 * Carries message text together with an idempotency key, both required strings.
 */
package tech.zaltetix.communications.data

data class SendMessageRequest(
    val message: String,
    val idempotencyKey: String,
)
