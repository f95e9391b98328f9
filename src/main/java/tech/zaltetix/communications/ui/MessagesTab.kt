package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * The Messages tab: SMS conversations, a thread, sending, and a new conversation.
 */
@Composable
fun MessagesTab(bootstrap: BootstrapResponse, repository: PortalRepository) {
    Text("MessagesTab")
}
