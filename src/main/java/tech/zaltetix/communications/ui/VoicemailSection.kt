/*
 * Lists voicemail recordings page by page and plays one on request. The first page is fetched once
 * when the section enters composition, and Load more fetches the page named by the stored cursor,
 * appending to the same list. Playback goes through voicemailPlay, which shares the player and
 * playing states with this screen; the player state is also handed to VoicemailPlayerDisposable,
 * whose result runs when the section leaves composition.
 */
package tech.zaltetix.communications.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.VoicemailRecord

/**
 * Voicemail in the More tab: the recordings, played with voicemailPlay.
 */
@Composable
fun VoicemailSection(repository: PortalRepository) {
    // A snapshot list, so appending a page recomposes the rows.
    val recordings = remember { mutableStateListOf<VoicemailRecord>() }
    /** The cursor of the next page; null once the last page is loaded. */
    var cursor by remember { mutableStateOf<String?>(null) }
    // Shared by voicemailPlay and VoicemailPlayerDisposable.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    /** The id of the recording that is playing. */
    val playing = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    /** Set once the first page has come. */
    var loaded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A failed page leaves cursor as it was, so Load more retries the same page; loaded becomes
    // true only on success.
    val load: suspend (String?) -> Unit = { from ->
        runCatching { repository.voicemail(from) }
            .onSuccess { recordings += it.recordings; cursor = it.nextCursor; loaded = true }
            .onFailure { error.value = friendlyError(it) }
    }
    // Keyed on Unit, so it runs once each time the section enters composition.
    LaunchedEffect(Unit) { load(null) }
    DisposableEffect(Unit) { VoicemailPlayerDisposable(player) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("voicemail-error")) }
        // Not shown before the first page arrives, nor when the first load failed.
        if (loaded && recordings.isEmpty()) Text("No voicemail.")
        recordings.forEach { record ->
            val call = record.callRecord
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Falls back from the caller's name to the formatted number to "Unknown
                    // caller".
                    Text(call?.callerName ?: call?.callerNumber?.let(::formatDialNumber) ?: "Unknown caller")
                    // Parts that are missing are left out; a 65-second message shows "1:05".
                    Text(
                        listOfNotNull(
                            call?.destinationExtension?.let { "Ext $it" },
                            record.recordingStartedAt?.let(::shortDate),
                            record.durationSeconds?.let { "%d:%02d".format(it / 60, it % 60) },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Clears the previous error before starting; the label switches to "Playing" for
                // the row whose id is in playing.
                Button(
                    onClick = { error.value = null; scope.launch { voicemailPlay(repository, record, player, playing, error) } },
                    modifier = Modifier.testTag("play-${record.id}"),
                ) { Text(if (playing.value == record.id) "Playing" else "Play") }
            }
        }
        // Hidden both before the first page and after the last one, since cursor is null in both
        // cases.
        if (cursor != null) {
            TextButton(onClick = { scope.launch { load(cursor) } }, modifier = Modifier.testTag("voicemail-more")) { Text("Load more") }
        }
    }
}
