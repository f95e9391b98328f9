// Stand-in for the phone's Telecom, used by the tests and the device run: Robolectric's own
// (in CallRequestMode.ALLOW_ALL, set by Device) creates the app's ConnectionService and its
// connection on the calling thread, and fails on the push service's background thread, where a
// phone's Telecom would take the call and create the connection on the main thread. As a phone's,
// it refuses at once a call on an account that is not registered.
package stubs.device

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

@Implements(TelecomManager::class)
class Telecom : ShadowTelecomManager() {
    @Implementation
    override fun addNewIncomingCall(phoneAccount: PhoneAccountHandle, extras: Bundle) {
        if (getPhoneAccount(phoneAccount) == null) throw SecurityException("Phone account not registered")
        Handler(Looper.getMainLooper()).post { super.addNewIncomingCall(phoneAccount, extras) }
    }
}
