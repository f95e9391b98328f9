/*
 * Holds one SMS with its direction, body, status, and optional creation time and error text.
 */
package tech.zaltetix.communications.data

data class SmsMessage(
  val id: String,
  val direction: String,
  val body: String,
  val status: String,
  val createdAt: String? = null,
  val errorMessage: String? = null,
)
