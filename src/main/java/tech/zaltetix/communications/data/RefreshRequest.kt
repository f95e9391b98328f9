/*
 * Wraps a single refresh token string as one request value.
 */
package tech.zaltetix.communications.data

data class RefreshRequest(val refreshToken: String)
