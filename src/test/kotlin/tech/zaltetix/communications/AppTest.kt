package tech.zaltetix.communications

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.device.Device
import stubs.portal.PortalStub

/** A test of the app as it starts: the phone's stand-ins, a fresh portal stand-in, MainActivity. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var portal: PortalStub
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun startApp() {
        portal = Device.start()
        scenario = Device.launch()
    }

    @After
    fun stopApp() {
        scenario.close()
        Device.stop()
    }

    fun waitForTag(tag: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits up to 15 s, running what other threads posted to the main thread meanwhile. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Signs in through the login form and waits for the home screen. */
    fun signIn(email: String = "ann@example.com", password: String = "ann-password") {
        waitForTag("login-screen")
        submitLogin(email, password)
        waitForTag("home")
    }

    /** Types the email and password into the login form and taps Sign in. */
    fun submitLogin(email: String, password: String) {
        compose.onNodeWithTag("email").performTextInput(email)
        compose.onNodeWithTag("password").performTextInput(password)
        compose.onNodeWithTag("sign-in").performClick()
    }
}
