/*
 * Pairs SIP credentials with an extension, and expiresIn defaults to 900 when not given.
 */
package tech.zaltetix.communications.data

data class PrepareCallResponse(
    val sip: SipCredentials,
    val extension: String,
    val expiresIn: Int = 900,
)
