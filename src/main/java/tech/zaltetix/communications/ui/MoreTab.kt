/*
 * Shows either the More menu or one of its three sections, chosen by section, which holds the open
 * section's name or null and survives recreation through rememberSaveable. The menu has a button
 * for each section, the saved accounts with the active one marked and not tappable, Add account,
 * and Sign out. Switching and adding accounts, and the reload after a change, belong to the
 * caller. Sign-out runs settingsLogout with the same reload in this composable's coroutine scope.
 */
package tech.zaltetix.communications.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.SavedAccount

/**
 * The More tab: Voicemail, Fax and Settings, each opened on its own page, then the saved
 * accounts (tap one to switch), adding an account and signing out.
 */
@Composable
fun MoreTab(
    bootstrap: BootstrapResponse,
    repository: PortalRepository,
    accounts: List<SavedAccount>,
    activeAccountId: String?,
    reload: () -> Unit,
    addAccount: () -> Unit,
    switchAccount: (String) -> Unit,
) {
    var section by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Any name other than "Voicemail" or "Fax" opens Settings, so the names in the when and in the
    // menu list below must match.
    section?.let { name ->
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { section = null }, modifier = Modifier.testTag("more-back")) { Text("Back") }
            when (name) {
                "Voicemail" -> VoicemailSection(repository)
                "Fax" -> FaxSection(bootstrap, repository)
                else -> SettingsSection(bootstrap, repository, reload)
            }
        }
        // Returning here keeps the menu from composing under an open section; Back sets section to
        // null, which shows the menu again.
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        listOf("Voicemail", "Fax", "Settings").forEach { name ->
            OutlinedButton(
                onClick = { section = name },
                modifier = Modifier.fillMaxWidth().testTag("more-${name.lowercase()}"),
            ) { Text(name) }
        }
        Spacer(Modifier.height(16.dp))
        Text("Accounts", style = MaterialTheme.typography.titleMedium)
        // An account is active when its id equals activeAccountId; while that is null, no account
        // is marked and every one can be tapped.
        accounts.forEach { account ->
            val active = account.id == activeAccountId
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !active) { switchAccount(account.id) }
                    .padding(vertical = 8.dp)
                    .testTag("account-${account.email}"),
            ) {
                Text(if (active) "${account.name} (signed in)" else account.name)
                Text(account.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        OutlinedButton(onClick = addAccount, modifier = Modifier.fillMaxWidth().testTag("add-account")) {
            Text("Add account")
        }
        // The logout coroutine belongs to this composable's scope, so it is cancelled if the tab
        // leaves the composition before it finishes.
        Button(
            onClick = { scope.launch { settingsLogout(repository, reload) } },
            modifier = Modifier.fillMaxWidth().testTag("sign-out"),
        ) { Text("Sign out") }
    }
}
