package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * The Phone tab: pick the source extension, dial, choose the mode and call; the call while it lasts. callRequest is a number that Recents or Contacts asked to call.
 */
@Composable
fun PhoneTab(bootstrap: BootstrapResponse, repository: PortalRepository, callRequest: String?, callRequestHandled: () -> Unit) {
    Text("PhoneTab")
}
