package tech.zaltetix.communications.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.VoicemailRecord

suspend fun voicemailPlay(repository: PortalRepository, record: VoicemailRecord, player: MutableState<MediaPlayer?>, playing: MutableState<String?>, error: MutableState<String?>) {
    runCatching { repository.voicemailAudio(record.id) }
        .onSuccess { file ->
            player.value?.release()
            player.value = null
            playing.value = null
            // Completion clears playing; the player stays held until replaced or disposed. One
            // that cannot play the file is released and its error shown.
            val next = MediaPlayer()
            runCatching { next.apply { setDataSource(file.absolutePath); prepare(); start(); setOnCompletionListener { playing.value = null } } }
                .onSuccess { player.value = it; playing.value = record.id }
                .onFailure { next.release(); error.value = friendlyError(it) }
        }
        .onFailure { error.value = friendlyError(it) }
}
