/*
 * Releases any held voicemail MediaPlayer when the Compose effect ends.
 */
package tech.zaltetix.communications.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoicemailPlayerDisposable(private val playerState: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no player is held; the state still references the released player.
        playerState.value?.release()
    }
}
