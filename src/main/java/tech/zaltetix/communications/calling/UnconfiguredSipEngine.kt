/*
 * Never registers. register and call throw IllegalStateException with a license message, and every
 * in-call control does nothing.
 */
package tech.zaltetix.communications.calling

import tech.zaltetix.communications.data.SipCredentials

class UnconfiguredSipEngine : SipEngine {
    /**
     * Stays false because nothing in this class assigns it.
     */
    override var registered: Boolean = false
        private set

    override suspend fun register(credentials: SipCredentials) {
        error("Native SIP engine license is not configured")
    }

    override suspend fun call(target: String) {
        error("Native SIP engine license is not configured")
    }

    override fun answer() = Unit
    override fun reject() = Unit
    override fun disconnect() = Unit
    override fun setMuted(muted: Boolean) = Unit
    override fun setHeld(held: Boolean) = Unit
    override fun sendDtmf(digit: Char) = Unit
    override fun transfer(target: String) = Unit
}
