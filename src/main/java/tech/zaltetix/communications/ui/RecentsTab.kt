/*
 * Shows one extension's call history, one page at a time, with chips that pick the extension and
 * narrow the calls by direction, status or recording. Choosing another extension or changing the
 * filters resets the list, cursor, loading and error states through their remember keys; the
 * LaunchedEffect then fetches the first page. Load more only sets cursor, and the effect, keyed on
 * it as well, appends the next page to the calls already shown. Tapping an entry passes the other
 * party's number to call.
 */
package tech.zaltetix.communications.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.CallRecord
import tech.zaltetix.communications.data.PortalRepository

/**
 * The filter chips: the portal's query parameter each one sets, and the value it sets it to.
 */
private val callFilters = listOf(
    "direction" to "inbound",
    "direction" to "outbound",
    "status" to "answered",
    "status" to "missed",
    "recorded" to "true",
)

/**
 * The Recents tab: the call history of an extension; tapping an entry calls it back through call.
 */
@Composable
fun RecentsTab(bootstrap: BootstrapResponse, repository: PortalRepository, call: (String) -> Unit) {
    // The user's default extension first.
    val extensions = bootstrap.extensions.mapNotNull { it.extension }
        .sortedByDescending { it == bootstrap.user.defaultExtension }
    // Remembered without keys, so the chosen extension survives filter changes; it starts as the
    // first of extensions, which is the default one when that is in the list, or null when there
    // are none.
    var extension by remember { mutableStateOf(extensions.firstOrNull()) }
    // Query parameter to value, for the chips that are on; empty shows all calls.
    var filters by remember { mutableStateOf(emptyMap<String, String>()) }
    // Everything below starts afresh when the extension or the filters change.
    var calls by remember(extension, filters) { mutableStateOf(emptyList<CallRecord>()) }
    // The cursor of the page being loaded (null: the first), and the one after the loaded pages.
    var cursor by remember(extension, filters) { mutableStateOf<String?>(null) }
    // Null after a page means there is no further page, and the Load more button is hidden.
    var nextCursor by remember(extension, filters) { mutableStateOf<String?>(null) }
    // Starts true so that "No calls." does not flash before the first page arrives.
    var loading by remember(extension, filters) { mutableStateOf(true) }
    var error by remember(extension, filters) { mutableStateOf<String?>(null) }
    // The states above are reset in the same composition that restarts this effect, so after an
    // extension or filter change it sees cursor null and an empty list and loads page one. A
    // change of cursor alone keeps the list and adds the next page to it.
    LaunchedEffect(extension, filters, cursor) {
        // With no extension to show, no request is made.
        val from = extension ?: return@LaunchedEffect
        loading = true
        runCatching {
            // Filters absent from the map are sent as null; the recorded chip's "true" becomes the
            // Boolean true.
            repository.calls(from, cursor, filters["direction"], filters["status"], filters["recorded"]?.toBoolean())
        }.onSuccess {
            // Appends rather than replaces, since each run after the first brings the page that
            // follows those already shown.
            calls = calls + it.calls
            nextCursor = it.nextCursor
        }.onFailure { error = friendlyError(it) }
        loading = false
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // Tapping the chip that is already selected sets the same value, so no state changes and
        // nothing reloads.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            extensions.forEach { ext ->
                FilterChip(ext == extension, { extension = ext }, { Text("Ext $ext") }, Modifier.testTag("ext-$ext"))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing every filter selects this chip, since it is on exactly when the map is
            // empty.
            FilterChip(filters.isEmpty(), { filters = emptyMap() }, { Text("All") }, Modifier.testTag("filter-all"))
            // The map holds one value per parameter, so chips that share a key replace each other:
            // with direction=inbound, tapping Outbound gives direction=outbound, and tapping
            // Outbound again removes direction altogether.
            callFilters.forEach { (key, value) ->
                val label = if (key == "recorded") "Recorded" else value.replaceFirstChar { it.uppercase() }
                FilterChip(
                    filters[key] == value,
                    { filters = if (filters[key] == value) filters - key else filters + (key to value) },
                    { Text(label) },
                    Modifier.testTag("filter-${label.lowercase()}"),
                )
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown only once a load has ended without error and returned nothing.
        if (!loading && error == null && calls.isEmpty()) Text("No calls.")
        // Only the calls scroll; the chips above stay in view.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            calls.forEach { record ->
                // Calls back the other party: the caller of an inbound call, the destination of an outbound one.
                val inbound = record.direction == "inbound"
                val number = if (inbound) record.callerNumber else record.destination
                val name = if (inbound) record.callerName else record.destinationName
                // Entries with no number to call back are not clickable.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = number != null) { number?.let(call) }
                        .padding(vertical = 8.dp)
                        .testTag("recent-${record.id}"),
                ) {
                    // Uses the name if there is one, else the formatted number, else "Unknown",
                    // and marks calls with a recording.
                    Text(
                        (name ?: number?.let(::formatDialNumber) ?: "Unknown") + if (record.recordingAvailable) "  ● Recorded" else "",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Missing parts are dropped before joining; a duration of 125 seconds reads
                    // "2:05".
                    Text(
                        listOfNotNull(
                            record.direction.replaceFirstChar { it.uppercase() },
                            record.status,
                            record.startedAt?.let(::shortDate),
                            record.durationSeconds?.let { "%d:%02d".format(it / 60, it % 60) },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    record.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
            // Hidden while a page is loading, so the same cursor cannot be requested twice from
            // here.
            nextCursor?.takeIf { !loading }?.let { next ->
                OutlinedButton({ cursor = next }, Modifier.fillMaxWidth().testTag("load-more")) { Text("Load more") }
            }
        }
    }
}
