/*
 * UI tests of sign-in and the session through MainActivity. A start-up that cannot build the
 * repository shows a recovery screen. Sign-in is covered by password alone, by an emailed code and
 * by an authenticator code. Restarts either keep, refresh or end the session, and accounts can be
 * added, switched and signed out. The test steers which server a new process reaches through the
 * portal.baseUrl system property, and screens are told apart by test tags that are waited for, not
 * asserted at once.
 */
package tech.zaltetix.communications

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import stubs.device.Device
import stubs.portal.totpCode

/** Start, sign in, two-factor, the session across restarts and expiry, accounts. */
class SessionTest : AppTest() {
    @Test
    fun recoveryScreenWhenTheRepositoryCannotStartThenRestart() {
        // The launched activity is closed and process state reset, so the next launch builds the
        // repository again from the unusable base URL.
        scenario.close()
        Device.newProcess()
        System.setProperty("portal.baseUrl", "not a portal address")
        scenario = Device.launch()
        waitForTag("startup-recovery")
        // Restart can only succeed once the property points back at the portal; the recovery
        // screen then gives way to sign-in.
        System.setProperty("portal.baseUrl", portal.url)
        compose.onNodeWithText("Restart").performClick()
        waitForTag("login-screen")
    }

    @Test
    fun signsInAndAWrongPasswordShowsAnError() {
        submitLogin("ann@example.com", "wrong")
        waitForTag("login-error")
        // The password field keeps the wrong text, so it is cleared before the right one is typed.
        compose.onNodeWithTag("password").performTextClearance()
        compose.onNodeWithTag("password").performTextInput("ann-password")
        compose.onNodeWithTag("sign-in").performClick()
        waitForTag("home")
        compose.onNodeWithTag("home-user").assertTextContains("Ann Lee")
    }

    @Test
    fun emailCodeSignInRefusesAWrongCode() {
        submitLogin("bob@example.com", "bob-password")
        waitForTag("two-factor-code")
        // The two-factor prompt for this account mentions email in its error area.
        compose.onNodeWithTag("login-error").assertTextContains("email", substring = true)
        val sent = portal.lastCode!!
        // Chooses a code certain to differ from the one sent, so the first attempt is always
        // refused and shows an HTTP 401.
        compose.onNodeWithTag("two-factor-code").performTextInput(if (sent == "000000") "111111" else "000000")
        compose.onNodeWithTag("sign-in").performClick()
        waitForText("HTTP 401", substring = true)
        compose.onNodeWithTag("two-factor-code").performTextClearance()
        compose.onNodeWithTag("two-factor-code").performTextInput(sent)
        compose.onNodeWithTag("sign-in").performClick()
        waitForTag("home")
        compose.onNodeWithTag("home-user").assertTextContains("Bob Ray")
    }

    @Test
    fun authenticatorCodeSignIn() {
        submitLogin("cy@example.com", "cy-password")
        waitForTag("two-factor-code")
        // The code is computed from the account's authenticator secret at the moment it is typed.
        compose.onNodeWithTag("two-factor-code").performTextInput(totpCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"))
        compose.onNodeWithTag("sign-in").performClick()
        waitForTag("home")
        compose.onNodeWithTag("home-user").assertTextContains("Cy Dunn")
    }

    @Test
    fun restartsSignedInRefreshesAnExpiredTokenAndEndsARefusedSession() {
        signIn()
        // A restart keeps stored data, so the session survives; after expiry the app refreshes on
        // start and still reaches home; once refresh is refused as well it returns to sign-in with
        // the expiry message.
        scenario = Device.restart(scenario)
        waitForTag("home")
        portal.expireAccessTokens()
        scenario = Device.restart(scenario)
        waitForTag("home")
        portal.expireAccessTokens()
        portal.revokeRefreshTokens()
        scenario = Device.restart(scenario)
        waitForTag("login-screen")
        compose.onNodeWithTag("login-error").assertTextContains("Your session expired. Sign in again.")
    }

    @Test
    fun addsCancelsSwitchesAndSignsOutAccounts() {
        signIn()
        compose.onNodeWithTag("tab-more").performClick()
        compose.onNodeWithTag("add-account").performClick()
        // Cancel on the add-account sign-in returns home with the current account unchanged.
        compose.onNodeWithText("Cancel").performClick()
        waitForTag("home")
        compose.onNodeWithTag("tab-more").performClick()
        compose.onNodeWithTag("add-account").performClick()
        submitLogin("cy@example.com", "cy-password")
        waitForTag("two-factor-code")
        compose.onNodeWithTag("two-factor-code").performTextInput(totpCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"))
        compose.onNodeWithTag("sign-in").performClick()
        waitForTag("home")
        compose.onNodeWithTag("tab-more").performClick()
        // The newly added account becomes the signed-in one, and tapping the first account's entry
        // by its email switches back to it.
        compose.onNodeWithText("Cy Dunn (signed in)").assertTextContains("Cy Dunn (signed in)")
        compose.onNodeWithTag("account-ann@example.com").performClick()
        waitForUser("Ann Lee")
        compose.onNodeWithTag("tab-more").performClick()
        // Signing out removes only the active account and falls back to the other; signing out of
        // the last one leads to the login screen.
        compose.onNodeWithTag("sign-out").performScrollTo().performClick()
        waitForUser("Cy Dunn")
        compose.onNodeWithTag("tab-more").performClick()
        compose.onNodeWithTag("sign-out").performScrollTo().performClick()
        waitForTag("login-screen")
    }

    /**
     * Polls up to 15 s for a home-user node showing that name, since switching accounts reloads
     * asynchronously.
     */
    private fun waitForUser(name: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag("home-user") and hasText(name)).fetchSemanticsNodes().isNotEmpty()
    }
}
