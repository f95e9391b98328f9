/*
 * Pairs a SIP registration flag with a round-trip time in milliseconds.
 */
package tech.zaltetix.communications.data

data class NetworkHealth(
    val sipRegistered: Boolean,
    val rttMs: Int
)
