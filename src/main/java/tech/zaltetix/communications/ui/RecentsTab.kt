package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * The Recents tab: the call history of an extension; tapping an entry calls it back through call.
 */
@Composable
fun RecentsTab(bootstrap: BootstrapResponse, repository: PortalRepository, call: (String) -> Unit) {
    Text("RecentsTab")
}
