package tech.zaltetix.communications

import android.app.Notification
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.telecom.Connection
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.Device
import stubs.device.SipPage
import tech.zaltetix.communications.data.PortalRepository

/**
 * A small screen, so some in-call controls sit below the fold and tap scrolls to them first.
 */
@Config(qualifiers = "w360dp-h640dp")
class CallsTest : AppTest() {
    /**
     * Number, mode chip and Call are used in that order; the mode chip is tapped each time.
     */
    private fun dial(number: String, mode: String = "data") {
        compose.onNodeWithTag("tab-phone").performClick()
        compose.onNodeWithTag("dial-number").performTextInput(number)
        compose.onNodeWithTag("mode-$mode").performClick()
        compose.onNodeWithTag("dial-call").performClick()
    }

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Polls up to 15 s for the last call the portal has recorded to reach status.
     */
    private fun waitForCall(status: String) = compose.waitUntil(15_000) { portal.calls.last().status == status }

    @Test
    fun dataCallGoesActiveTakesTheControlsAndEnds() {
        signIn()
        dial("2025550160")
        // the microphone is asked for first
        scenario.onActivity { Device.allow(it) }
        waitForText("Dialing")
        // Command 0 is the registration and command 1 the call itself.
        assertEquals("call 2025550160", SipPage.commands[1])
        // the default extension's SIP account
        assertEquals("sip:101@pbx.example.invalid", JSONObject(SipPage.commands[0].removePrefix("register ")).getString("uri"))
        // Exactly one notification is posted while dialing, with the number as its text.
        assertEquals(listOf("Jointtechs call: 2025550160"), Device.notifications().map {
            "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}"
        })
        // Plays the SIP side answering, which the app must pass on to both the portal and the
        // Telecom connection.
        SipPage.report("active")
        waitForCall("active")
        waitForText("Active")
        assertEquals(Connection.STATE_ACTIVE, Device.connection()!!.state)
        tap("call-mute")
        tap("call-hold")
        waitForText("Held")
        tap("call-speaker")
        // Speaker goes through the audio manager rather than a SIP command, which is why it does
        // not appear in the command list below.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, Device.context.getSystemService(AudioManager::class.java).communicationDevice?.type)
        tap("call-keypad")
        tap("key-5")
        tap("key-#")
        compose.waitForIdle()
        // Drops the register and call commands, leaving only what the controls sent, in the order
        // they were tapped.
        assertEquals(listOf("mute true", "hold true", "dtmf 5", "dtmf #"), SipPage.commands.drop(2))
        // a route set just before the end is not put back after it
        tap("call-speaker")
        tap("call-end")
        waitForCall("ended")
        waitForTag("dial-call")
        assertEquals("disconnect", SipPage.commands.last())
        assertTrue(Device.notifications().isEmpty())
        // Gives anything posted after the end a second to run before the audio mode is checked.
        Thread.sleep(1000)
        assertEquals(AudioManager.MODE_NORMAL, Device.context.getSystemService(AudioManager::class.java).mode)
    }

    @Test
    fun callbackCallRingsTheVerifiedCell() {
        signIn()
        // Callback needs a cell number; the portal refuses without one.
        dial("2025550160", "callback")
        waitForText("Verify a cell number in Settings to use Callback.")
        runBlocking {
            val repository = PortalRepository.get(Device.context)
            repository.confirmPhone(repository.requestPhoneVerification("+12025550199").verificationId, portal.lastCode!!)
        }
        // The number and Callback mode are still filled in, so tapping Call again repeats the same
        // call.
        tap("dial-call")
        waitForText("Your cell phone will ring: answer it to be connected to 202 555 0160.")
        assertEquals("ringing", portal.calls.last().status)
        // Callback reaches the user through the portal only, so no SIP registration or call is
        // made.
        assertTrue(SipPage.commands.none { it.startsWith("register") || it.startsWith("call") })
    }

    @Test
    fun refusedRegistrationFailsTheCall() {
        // Set before sign-in so that the first registration attempt is refused.
        SipPage.registrationFails = true
        signIn()
        // Granted up front so that dialing does not stop at the microphone prompt.
        shadowOf(Device.context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        dial("102")
        waitForText("Registration refused by the PBX")
        waitForCall("failed")
        assertEquals("Registration refused by the PBX", portal.calls.last().errorMessage)
        // Calling is never attempted after the refusal, and no connection or notification is left
        // behind.
        assertTrue(SipPage.commands.none { it.startsWith("call") })
        assertTrue(Device.connection() == null && Device.notifications().isEmpty())
    }
}
