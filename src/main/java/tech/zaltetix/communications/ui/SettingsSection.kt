package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * Settings in the More tab: call mode, a verified cell number, the app update notice.
 */
@Composable
fun SettingsSection(bootstrap: BootstrapResponse, repository: PortalRepository, reload: () -> Unit) {
    Text("SettingsSection")
}
