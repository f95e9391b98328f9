/*
 * Builds the signed-in screen as a Scaffold: the user's name and email at the top, one bottom-bar
 * item for each HomeTab entry, and the selected tab's composable filling the body. The selected
 * tab and a pending call request survive recreation through rememberSaveable. Recents and Contacts
 * dial through call, which records the number and switches to the Phone tab; PhoneTab places the
 * call and then clears the request through its callback. The account list, the active id, reload
 * and the add and switch callbacks go unchanged to MoreTab.
 */
package tech.zaltetix.communications.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tech.zaltetix.communications.R
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.SavedAccount

/**
 * The signed-in screen: the user on top, the selected HomeTab's content, and a bottom bar of the
 * tabs.
 */
@Composable
fun JointtechsHome(
    bootstrap: BootstrapResponse,
    repository: PortalRepository,
    accounts: List<SavedAccount>,
    activeAccountId: String?,
    reload: () -> Unit,
    addAccount: () -> Unit,
    switchAccount: (String) -> Unit,
) {
    var tab by rememberSaveable { mutableStateOf(HomeTab.PHONE) }
    // A number that Recents or Contacts asked to call; the Phone tab places the call and clears it.
    var callRequest by rememberSaveable { mutableStateOf<String?>(null) }
    // The request is stored before the tab switches, so PhoneTab already has the number when it
    // composes, and its effect keyed on callRequest dials it.
    val call = { number: String ->
        callRequest = number
        tab = HomeTab.PHONE
    }
    Scaffold(
        modifier = Modifier.testTag("home"),
        topBar = {
            Column(Modifier.padding(16.dp)) {
                Text(bootstrap.user.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("home-user"))
                Text(bootstrap.user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        bottomBar = {
            NavigationBar {
                // Every item uses the same icon, so the items differ only by their label and by a
                // test tag built from the enum name, such as "tab-phone".
                HomeTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { Icon(painterResource(R.drawable.ic_jointtechs_mark), null, Modifier.size(20.dp)) },
                        label = { Text(entry.label) },
                        modifier = Modifier.testTag("tab-${entry.name.lowercase()}"),
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).testTag("tab-content-${tab.name.lowercase()}")) {
            // Only the selected tab is composed, so state a tab keeps with plain remember is lost
            // when the user switches away; tab and callRequest live here and survive.
            when (tab) {
                // Clearing callRequest once PhoneTab has handled it keeps a later return to the
                // tab from dialing the same number again.
                HomeTab.PHONE -> PhoneTab(bootstrap, repository, callRequest) { callRequest = null }
                HomeTab.RECENTS -> RecentsTab(bootstrap, repository, call)
                HomeTab.CONTACTS -> ContactsTab(bootstrap, call)
                HomeTab.MESSAGES -> MessagesTab(bootstrap, repository)
                HomeTab.MORE -> MoreTab(bootstrap, repository, accounts, activeAccountId, reload, addAccount, switchAccount)
            }
        }
    }
}
