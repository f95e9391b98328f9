/*
 * Checks the Recents and Contacts screens against the portal's seeded calls: list order, paging
 * with load-more, the missed and per-extension filters, and placing a call by tapping a number or
 * a contact. The visible list is read from test tags of the form recent-<id>, and every check
 * polls until the shown ids match exactly, because loads from the portal complete asynchronously.
 */
package tech.zaltetix.communications

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.device.Device

class RecentsTest : AppTest() {
    /** The ids of the calls Recents shows, top to bottom. */
    private fun shown() = compose.onAllNodes(
        SemanticsMatcher("a recent call") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("recent-") == true },
    ).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("recent-") }

    /**
     * Polls up to 15 s for an exact match, order included; a list with an extra or missing id
     * keeps waiting.
     */
    private fun waitForCalls(ids: List<String>) = compose.waitUntil(15_000) { shown() == ids }

    /** The Phone tab placed the call: the portal holds a new outbound call to that number. */
    private fun waitForCallTo(digits: String) = waitUntil {
        // The new outbound call is told apart by an id starting with call-10, and destinations are
        // compared by digits only, so spaces or a leading + stored with the number do not matter.
        portal.calls.any { it.id.startsWith("call-10") && it.destination.filter(Char::isDigit) == digits }
    }

    @Test
    fun recentsListsFiltersLoadsMoreAndCallsBack() {
        // Placing a call needs the microphone permission, granted up front so no permission
        // request interrupts the tap.
        shadowOf(Device.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        compose.onNodeWithTag("tab-recents").performClick()
        val all = portal.calls.filter { it.extension == "101" }.sortedByDescending { it.startedAt }.map { it.id }
        // The first page holds three calls, newest startedAt first; load-more then shows all of
        // extension 101's calls, after which the button is gone.
        waitForCalls(all.take(3))
        compose.onNodeWithTag("load-more").performScrollTo().performClick()
        waitForCalls(all)
        compose.onNodeWithTag("load-more").assertDoesNotExist()
        compose.onNodeWithTag("filter-missed").performClick()
        waitForCalls(listOf("call-5", "call-3"))
        // The missed filter stays on while switching to extension 102, and filter-all then widens
        // the list to that extension's two calls.
        compose.onNodeWithTag("ext-102").performClick()
        waitForCalls(listOf("call-7"))
        compose.onNodeWithTag("filter-all").performClick()
        waitForCalls(listOf("call-7", "call-6"))
        compose.onNodeWithText("+1 202 555 0180").performClick()
        waitForCallTo("12025550180")
    }

    @Test
    fun failedLoadShowsTheFriendlyError() {
        signIn()
        // With the access token expired and refresh refused, the first load fails and the screen
        // shows the session-expired message rather than the raw error.
        portal.expireAccessTokens()
        portal.revokeRefreshTokens()
        compose.onNodeWithTag("tab-recents").performClick()
        waitForText("Your session expired. Sign in again.")
    }

    @Test
    fun tappingAContactCallsItsExtension() {
        shadowOf(Device.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn()
        compose.onNodeWithTag("tab-contacts").performClick()
        compose.onNodeWithText("Ext 102 · +1 202 555 0102").assertExists()
        compose.onNodeWithTag("contact-ext-102").performClick()
        waitForCallTo("102")
    }
}
