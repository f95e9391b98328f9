package tech.zaltetix.communications.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.VoicemailRecord

suspend fun voicemailPlay(repository: PortalRepository, record: VoicemailRecord, player: MutableState<MediaPlayer?>, playing: MutableState<String?>, error: MutableState<String?>) {
    runCatching { repository.voicemailAudio(record.id) }
        .onSuccess { file ->
            player.value?.release()
            // Completion clears playing; the player stays held until replaced or disposed.
            val next = MediaPlayer().apply { setDataSource(file.absolutePath); prepare(); start(); setOnCompletionListener { playing.value = null } }
            player.value = next
            playing.value = record.id
        }
        .onFailure { error.value = friendlyError(it) }
}
