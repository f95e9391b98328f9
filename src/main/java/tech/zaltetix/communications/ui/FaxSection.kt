/*
 * Lets the user pick one of their fax-enabled numbers as sender, type a destination, choose a
 * document with the system picker and send it, and shows the paged list of fax jobs below. Job
 * pages come from repository.faxJobs through load, which replaces the list for a first-page
 * request and appends otherwise, keeping the portal's cursor for the next page. The picker's
 * result callback runs repository.sendFax in the composition's coroutine scope and, once it
 * succeeds, calls load(null). The sender and destination survive recreation through
 * rememberSaveable, while the jobs, cursor and error are fetched or set again each time the
 * section composes.
 */
package tech.zaltetix.communications.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.FileNotFoundException
import kotlinx.coroutines.launch
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.FaxJobSummary
import tech.zaltetix.communications.data.PortalRepository

/**
 * Fax in the More tab: the jobs, and sending a document.
 */
@Composable
fun FaxSection(bootstrap: BootstrapResponse, repository: PortalRepository) {
    // jobs and cursor use plain remember, so leaving the section and coming back starts again from
    // the first page.
    val jobs = remember { mutableStateListOf<FaxJobSummary>() }
    /** The cursor of the next page; null once the last page is loaded. */
    var cursor by remember { mutableStateOf<String?>(null) }
    // Holds the last failure's text; pressing send clears it, so a message shown always belongs to
    // the latest attempt or load.
    var error by remember { mutableStateOf<String?>(null) }
    // With no fax-enabled number, fromId starts null, no chip shows and the send button stays
    // disabled.
    val faxNumbers = bootstrap.numbers.filter { it.faxEnabled }
    /** The id of the fax number the fax is sent from. */
    var fromId by rememberSaveable { mutableStateOf(faxNumbers.firstOrNull()?.id) }
    var remote by rememberSaveable { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A null from means the first page, so the list is cleared before the page is added; without
    // this, the reload after a send would show every job twice. On failure, the jobs already shown
    // stay and only error is set.
    val load: suspend (String?) -> Unit = { from ->
        runCatching { repository.faxJobs(from) }
            .onSuccess { if (from == null) jobs.clear(); jobs += it.jobs; cursor = it.nextCursor }
            .onFailure { error = friendlyError(it) }
    }
    // Keyed on Unit, so the first page loads once each time the section enters the composition.
    LaunchedEffect(Unit) { load(null) }
    // The picked document is sent at once; the list then reloads from its first page.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { document ->
        val from = fromId ?: return@rememberLauncherForActivityResult
        // A cancelled picker yields a null document and nothing is sent; sending disables the
        // button until the upload has finished or failed.
        if (document != null) scope.launch {
            sending = true
            // The field keeps what was typed, so surrounding spaces are trimmed only here, when
            // the destination is sent.
            runCatching { repository.sendFax(from, remote.trim(), document) }
                .onSuccess { load(null) }
                // A picked document that is gone reads as such, not as a network failure.
                .onFailure { error = if (it is FileNotFoundException) "The selected document cannot be opened." else friendlyError(it) }
            // Reached after either outcome, because runCatching keeps an exception from ending the
            // coroutine first.
            sending = false
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Text("Send a fax from", style = MaterialTheme.typography.titleMedium)
        if (faxNumbers.isEmpty()) Text("You have no fax number.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            faxNumbers.forEach { number ->
                FilterChip(
                    selected = number.id == fromId,
                    onClick = { fromId = number.id },
                    label = { Text(number.label ?: formatDialNumber(number.number)) },
                    modifier = Modifier.testTag("fax-from-${number.id}"),
                )
            }
        }
        OutlinedTextField(
            remote,
            { remote = it },
            label = { Text("Fax number to send to") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("fax-remote"),
        )
        Button(
            onClick = { error = null; picker.launch(arrayOf("*/*")) },
            enabled = fromId != null && remote.isNotBlank() && !sending,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("fax-send"),
        ) { Text(if (sending) "Sending…" else "Choose document and send") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("fax-error")) }
        Text("Fax jobs", style = MaterialTheme.typography.titleMedium)
        jobs.forEach { job ->
            Column(Modifier.padding(vertical = 8.dp)) {
                // Only the first character of direction is uppercased; status is shown exactly as
                // received.
                Text("${job.direction.replaceFirstChar(Char::uppercase)} · ${job.status}")
                // Missing details are dropped rather than left blank: a job with pageCount 3, no
                // file name and no date reads "<number> · 3 pages", and a pageCount of 1 reads "1
                // page".
                Text(
                    listOfNotNull(
                        job.remoteNumber?.let(::formatDialNumber),
                        job.fileName,
                        job.pageCount?.let { if (it == 1) "1 page" else "$it pages" },
                        job.createdAt?.let(::shortDate),
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                job.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        // The button shows only while the last page loaded reported a next cursor; pressing it
        // passes that cursor, so the new page is appended.
        if (cursor != null) {
            TextButton(onClick = { scope.launch { load(cursor) } }, modifier = Modifier.testTag("fax-more")) { Text("Load more") }
        }
    }
}
