/*
 * Carries a list of SMS messages plus an optional cursor string.
 */
package tech.zaltetix.communications.data

data class SmsMessagesResponse(
  val messages: List<SmsMessage>,
  val nextCursor: String? = null,
)
