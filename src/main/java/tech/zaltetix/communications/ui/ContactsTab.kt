package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * The Contacts tab: the directory in bootstrap.extensions; tapping one calls it through call.
 */
@Composable
fun ContactsTab(bootstrap: BootstrapResponse, call: (String) -> Unit) {
    Text("ContactsTab")
}
