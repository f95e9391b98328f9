/*
 * Returns the call record and selected mode, with optional SIP credentials and target.
 */
package tech.zaltetix.communications.data

data class StartCallResponse(
  val call: CallRecord,
  val selectedMode: String,
  val sip: SipCredentials? = null,
  val target: String? = null,
)
