/*
 * All fields are optional: requiresTwoFactor defaults to false and all others to null.
 */
package tech.zaltetix.communications.data

data class LoginResponse(
    val accessToken: String? = null,
    val accessExpiresIn: Int? = null,
    val refreshToken: String? = null,
    val requiresTwoFactor: Boolean = false,
    val method: String? = null,
    val user: MobileUser? = null,
    val device: MobileDeviceSummary? = null
)
