/*
 * Bundles credentials and device details; fcmToken and twoFactorCode default to null when omitted.
 */
package tech.zaltetix.communications.data

data class LoginRequest(
    val email: String,
    val password: String,
    val installationId: String,
    val deviceName: String,
    val appVersion: String,
    val fcmToken: String? = null,
    val twoFactorCode: String? = null
)
