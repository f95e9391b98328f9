package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * Fax in the More tab: the jobs, and sending a document.
 */
@Composable
fun FaxSection(bootstrap: BootstrapResponse, repository: PortalRepository) {
    Text("FaxSection")
}
