/*
 * Creates Telecom connections for outgoing and incoming VoIP calls and keeps the newest one in a
 * shared volatile field. This lets code outside the service mark the call active or switch its
 * audio route. Both paths take the remote party from the request address's scheme-specific part,
 * or an empty string when there is no address, and grant hold and mute. Each new connection
 * overwrites the field, and release clears it only when the finished connection is still the
 * current one.
 */
package tech.zaltetix.communications.calling

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

class JointtechsConnectionService : ConnectionService() {
    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        // For example, an address of sip:alice@host gives alice@host.
        val connection = JointtechsConnection(request.address?.schemeSpecificPart.orEmpty())
        connection.setAudioModeIsVoip(true)
        // The connection passes through initializing to dialing, so Telecom shows it as placing
        // the call until markActive runs.
        connection.setInitializing()
        connection.setDialing()
        connection.connectionCapabilities = Connection.CAPABILITY_HOLD or
            Connection.CAPABILITY_SUPPORT_HOLD or
            Connection.CAPABILITY_MUTE
        activeConnection = connection
        return connection
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        val connection = JointtechsConnection(request.address?.schemeSpecificPart.orEmpty())
        connection.setAudioModeIsVoip(true)
        // An incoming connection starts out ringing and stays that way until onAnswer calls
        // setActive.
        connection.setRinging()
        connection.connectionCapabilities = Connection.CAPABILITY_HOLD or
            Connection.CAPABILITY_SUPPORT_HOLD or
            Connection.CAPABILITY_MUTE
        activeConnection = connection
        return connection
    }

    companion object {
        @Volatile
        private var activeConnection: JointtechsConnection? = null

        fun markActive() {
            activeConnection?.setActive()
        }

        fun setSpeakerEnabled(enabled: Boolean): Boolean {
            // Returns false when there is no current call, so callers can tell that the route was
            // not changed.
            val connection = activeConnection ?: return false
            connection.setAudioRoute(
                if (enabled) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
            )
            return true
        }

        internal fun release(connection: JointtechsConnection) {
            // The identity check stops a late release from an older connection from clearing a
            // newer call.
            if (activeConnection === connection) {
                activeConnection = null
            }
        }
    }
}
