/*
 * Holds access and refresh tokens, the access lifetime as an integer, and optional user and device
 * summaries.
 */
package tech.zaltetix.communications.data

data class TokenResponse(
  val accessToken: String,
  val accessExpiresIn: Int,
  val refreshToken: String,
  val user: MobileUser? = null,
  val device: MobileDeviceSummary? = null,
)
