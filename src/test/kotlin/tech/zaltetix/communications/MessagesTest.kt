package tech.zaltetix.communications

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagesTest : AppTest() {
    private fun openMessages() {
        signIn()
        compose.onNodeWithTag("tab-messages").performClick()
    }

    /**
     * Waits for the conversation row, opens it and waits for the compose field that the thread
     * view shows.
     */
    private fun open(id: String) {
        waitForTag("conversation-$id")
        compose.onNodeWithTag("conversation-$id").performClick()
        waitForTag("message-text")
    }

    /**
     * The y position of the node with that text in root coordinates, used to compare the order on
     * screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun opensAConversationLoadsOlderAndSends() {
        openMessages()
        open("conv-1")
        waitForText("Make that 4.")
        // The oldest message is not in the first page, so it is absent until Load older is used.
        assertTrue(compose.onAllNodesWithText("Hi, is the order ready?").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("send").assertIsNotEnabled()
        compose.onNodeWithTag("load-older").performScrollTo().performClick()
        waitForText("Hi, is the order ready?")
        // Older messages are placed above the newer ones already shown.
        assertTrue(top("Hi, is the order ready?") < top("Yes, ready for pickup."))
        compose.onNodeWithTag("message-text").performTextInput("On my way")
        compose.onNodeWithTag("send").performClick()
        // Matches a substring, since the status is only part of the message's line.
        waitForText("Out · sent", substring = true)
        val sent = portal.messages.getValue("conv-1").last()
        assertEquals("On my way" to "outbound", sent.body to sent.direction)
    }

    @Test
    fun startsANewConversationFromTheSmsNumber() {
        openMessages()
        compose.onNodeWithTag("new-conversation").performClick()
        compose.onNodeWithTag("remote-number").performTextInput("2025550199")
        compose.onNodeWithTag("create-conversation").performClick()
        waitForTag("message-text")
        // The ten digits typed are stored by the portal in +1 form.
        val created = portal.conversations.single { it.remoteNumber == "+12025550199" }
        assertEquals("+12025550100", created.localNumber.number)
    }

    @Test
    fun aFailedSendShowsWhy() {
        openMessages()
        open("conv-2")
        portal.stop()
        compose.onNodeWithTag("message-text").performTextInput("Hello")
        compose.onNodeWithTag("send").performClick()
        waitForText("The network connection failed. Try again.")
    }
}
