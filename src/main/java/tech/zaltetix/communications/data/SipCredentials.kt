/*
 * Groups four SIP connection fields, each nullable, so any of them may be absent.
 */
package tech.zaltetix.communications.data

data class SipCredentials(
    val wssServer: String?,
    val uri: String?,
    val authorizationUsername: String?,
    val authorizationPassword: String?,
)
