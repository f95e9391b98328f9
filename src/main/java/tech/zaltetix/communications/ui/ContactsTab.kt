/*
 * Lists every entry of bootstrap.extensions in a scrolling column, each row showing a title and a
 * detail line, and passes the row's dial string to call when it is tapped. The tab keeps no state
 * of its own; in JointtechsHome, call stores the number and switches to the Phone tab, which
 * places it.
 */
package tech.zaltetix.communications.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tech.zaltetix.communications.data.BootstrapResponse

/**
 * The Contacts tab: the directory in bootstrap.extensions; tapping one calls it through call.
 */
@Composable
fun ContactsTab(bootstrap: BootstrapResponse, call: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        bootstrap.extensions.forEach { contact ->
            // Dials the extension, else the direct number.
            val dial = contact.extension ?: contact.number
            // A contact with neither an extension nor a number is still listed, but its row cannot
            // be tapped, because clickable is disabled while dial is null.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = dial != null) { dial?.let(call) }
                    .padding(vertical = 8.dp)
                    .testTag("contact-${contact.id}"),
            ) {
                // The title falls back from the name to the dial string, and to "Unknown" when
                // both are null.
                Text(contact.name ?: dial ?: "Unknown", style = MaterialTheme.typography.titleSmall)
                // Only the parts present are joined: extension "101" with no number gives "Ext
                // 101", and with both the two parts are joined by " · ".
                Text(
                    listOfNotNull(contact.extension?.let { "Ext $it" }, contact.number?.let(::formatDialNumber)).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
