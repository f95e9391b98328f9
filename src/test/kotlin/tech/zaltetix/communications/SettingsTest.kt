/*
 * Tests the settings page reached from the More tab: changing the call mode, the app-update notice
 * and verifying a cell number by code. A call-mode change is checked at the portal first and then
 * on screen after the reload. The update notice is checked twice: once on the live page, and once
 * by recomposing SettingsSection alone with a bootstrap whose offered version equals the installed
 * one.
 */
package tech.zaltetix.communications

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.ui.SettingsSection

class SettingsTest : AppTest() {
    /**
     * Scrolls the control into view before clicking it, since the settings page can run past one
     * screen.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    private fun openSettings() {
        signIn()
        compose.onNodeWithTag("tab-more").performClick()
        tap("more-settings")
    }

    @Test
    fun changesCallModeAndOffersOnlyANewerUpdate() {
        openSettings()
        tap("call-mode-callback")
        // The portal records the new mode first; the selected state is checked only once the page
        // has reloaded.
        compose.waitUntil(15_000) { portal.devices.single().callMode == "callback" }
        // Reloaded from bootstrap, on the same page.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("call-mode-callback").assertIsSelected() }.isSuccess }
        waitForText("Version 0.6.0 is available")
        tap("app-update-download")
        // Download starts an activity for the update's URL, read back as the data of the next
        // started intent.
        scenario.onActivity { assertEquals("https://example.com/app.apk", shadowOf(it).nextStartedActivity.dataString) }
        // The seed's versionCode is 12; at VERSION_CODE (9) itself no notice shows.
        scenario.onActivity {
            // Fetches the bootstrap on the activity's thread with runBlocking; appUpdate!! throws
            // if the portal offers no update.
            val bootstrap = runBlocking { PortalRepository.get(it).bootstrap() }
            val current = bootstrap.copy(appUpdate = bootstrap.appUpdate!!.copy(versionCode = BuildConfig.VERSION_CODE))
            // Replaces the whole activity content with SettingsSection alone, fed the altered
            // copy, so only the offered version differs from the live page.
            it.setContent { SettingsSection(current, PortalRepository.get(it)) {} }
        }
        waitForTag("call-mode-callback")
        compose.onAllNodesWithTag("app-update").assertCountEquals(0)
    }

    @Test
    fun verifiesACellNumberOnlyWithThePrintedCode() {
        openSettings()
        compose.onNodeWithTag("cell-number").performTextInput("2025550142")
        tap("send-code")
        waitForTag("verify-code")
        val code = portal.lastCode!!
        // A code other than the sent one is refused, and the portal must then still hold no
        // verified number.
        compose.onNodeWithTag("verify-code").performTextInput(if (code == "000000") "111111" else "000000")
        tap("verify")
        waitForText("The verification code is not correct.")
        assertNull(portal.devices.single().verifiedCellNumber)
        compose.onNodeWithTag("verify-code").performTextClearance()
        compose.onNodeWithTag("verify-code").performTextInput(code)
        tap("verify")
        waitForText("Verified: +1 202 555 0142")
        // The number typed as ten digits is stored at the portal in +1 form.
        assertEquals("+12025550142", portal.devices.single().verifiedCellNumber)
    }
}
