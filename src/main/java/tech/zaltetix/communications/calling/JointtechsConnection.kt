/*
 * Passes Telecom call events to CallCoordinator.sip. Each callback forwards the action first and
 * then reports the matching state back to Telecom. Reject and disconnect also call release to
 * clear the service's shared activeConnection before destroy.
 */
package tech.zaltetix.communications.calling

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

class JointtechsConnection(private val remote: String) : Connection() {
    override fun onAnswer() {
        CallCoordinator.sip.answer()
        setActive()
    }

    override fun onReject() {
        CallCoordinator.sip.reject()
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        JointtechsConnectionService.release(this)
        destroy()
    }

    override fun onDisconnect() {
        CallCoordinator.sip.disconnect()
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        JointtechsConnectionService.release(this)
        destroy()
    }

    /**
     * An abort follows the same path as a local hangup, so the SIP side is disconnected too.
     */
    override fun onAbort() = onDisconnect()

    override fun onHold() {
        CallCoordinator.sip.setHeld(true)
        setOnHold()
    }

    override fun onUnhold() {
        CallCoordinator.sip.setHeld(false)
        setActive()
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        // A null audio state counts as unmuted.
        CallCoordinator.sip.setMuted(state?.isMuted == true)
    }

    override fun onPlayDtmfTone(c: Char) {
        CallCoordinator.sip.sendDtmf(c)
    }
}
