/*
 * Registration and dialing suspend. The in-call controls are plain calls that take no call
 * identifier.
 */
package tech.zaltetix.communications.calling

import tech.zaltetix.communications.data.SipCredentials

interface SipEngine {
    val registered: Boolean
    suspend fun register(credentials: SipCredentials)
    suspend fun call(target: String)
    fun answer()
    fun reject()
    fun disconnect()
    fun setMuted(muted: Boolean)
    fun setHeld(held: Boolean)
    fun sendDtmf(digit: Char)
    fun transfer(target: String)
}
