/*
 * Drives push handling end to end through Device. A data push of type incoming_call either rings a
 * self-managed Telecom connection or posts a missed-call notification, which happens when SIP
 * registration fails or Telecom has no phone account. Other pushes become notifications on the
 * messages channel, and a new token is passed on to the portal. Each test signs in first so the
 * app has a device known to the portal, then polls with waitUntil, since handling and portal
 * updates finish asynchronously.
 */
package tech.zaltetix.communications

import android.app.Notification
import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.device.Device
import stubs.device.SipPage

/** Pushes ring through Telecom or notify, tokens reach the portal, app start's setup. */
class PushTest : AppTest() {
    /**
     * Reads the portal's recorded status for one call id; first throws NoSuchElementException
     * while no call has that id.
     */
    private fun status(id: String) = portal.calls.first { it.id == id }.status

    @Test
    fun incomingCallRingsIsAnsweredAndEnds() {
        signIn()
        Device.push(mapOf("type" to "incoming_call", "extension" to "101", "callId" to "call-3", "callerNumber" to "+12025550170"))
        waitUntil { Device.connection()?.state == Connection.STATE_RINGING }
        // Registration must be the first SIP command; only its verb, the text before the first
        // space, is compared, and the drop(1) below assumes exactly this one command came before
        // the answer.
        assertEquals("register", SipPage.commands.first().substringBefore(' '))
        Device.connection()!!.onAnswer()
        waitUntil { status("call-3") == "active" }
        Device.connection()!!.onDisconnect()
        waitUntil { status("call-3") == "ended" }
        // Answering and hanging up add exactly two more commands, in this order.
        assertEquals(listOf("answer", "disconnect"), SipPage.commands.drop(1))
    }

    @Test
    fun failedRegistrationOrRefusedCallPostsTheMissedCall() {
        signIn()
        // With registration refused, the call never reaches Telecom, so the only notification is
        // the missed call and no connection exists.
        SipPage.registrationFails = true
        Device.push(mapOf("type" to "incoming_call", "extension" to "101", "callId" to "call-5", "callerNumber" to "+12025550175"))
        waitUntil { Device.notifications().isNotEmpty() }
        val missed = Device.notifications().single()
        assertEquals("calls", missed.channelId)
        assertEquals("Missed Northwind call", missed.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(null, Device.connection())
        SipPage.registrationFails = false
        val telecom = Device.context.getSystemService(TelecomManager::class.java)
        // Removing the app's only self-managed phone account is the second refusal path: the next
        // push must post a second missed-call notification instead of ringing.
        telecom.unregisterPhoneAccount(telecom.selfManagedPhoneAccounts.single())
        Device.push(mapOf("type" to "incoming_call", "extension" to "101", "callId" to "call-6", "callerNumber" to "+12025550176"))
        waitUntil { Device.notifications().size == 2 }
    }

    @Test
    fun otherPushesNotifyAndANewTokenReachesThePortal() {
        signIn()
        Device.push(mapOf("gcm.n.title" to "New voicemail", "gcm.n.body" to "From Dana Cole"))
        // A push with gcm.n keys carries its own title and body, while a bare sms push gets the
        // app's generic title and text; the set comparison ignores posting order.
        Device.push(mapOf("type" to "sms"))
        assertEquals(
            setOf("messages New voicemail: From Dana Cole", "messages Northwind: New activity"),
            Device.notifications().map {
                "${it.channelId} ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}"
            }.toSet(),
        )
        Device.newToken("token-2")
        waitUntil { portal.devices.single().fcmToken == "token-2" }
    }

    @Test
    fun appStartMakesTheChannelsAndThePhoneAccount() {
        val channels = Device.context.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(setOf("calls", "messages"), channels.map { it.id }.toSet())
        val accounts = Device.context.getSystemService(TelecomManager::class.java).selfManagedPhoneAccounts
        assertEquals(listOf("jointtechs"), accounts.map { it.id })
    }
}
