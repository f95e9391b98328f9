package tech.zaltetix.communications.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * Voicemail in the More tab: the recordings, played with voicemailPlay.
 */
@Composable
fun VoicemailSection(repository: PortalRepository) {
    Text("VoicemailSection")
}
