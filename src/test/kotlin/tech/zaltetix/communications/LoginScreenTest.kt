/*
 * Checks the login form on a bare start of MainActivity: Sign in stays disabled until both the
 * email and the password fields have text.
 */
package tech.zaltetix.communications

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginFormAndSignInWaitsForBothFields() {
        compose.onNodeWithTag("login-screen").assertIsDisplayed()
        compose.onNodeWithTag("sign-in").assertIsNotEnabled()
        compose.onNodeWithTag("email").performTextInput("ann@example.com")
        // An email alone is not enough to enable Sign in.
        compose.onNodeWithTag("sign-in").assertIsNotEnabled()
        compose.onNodeWithTag("password").performTextInput("ann-password")
        compose.onNodeWithTag("sign-in").assertIsEnabled()
    }
}
