/*
 * Lets the user switch the call mode, verify a cell number for Callback, and download a newer app
 * build when the portal offers one. Mode and verified number are read from bootstrap, so they
 * change on screen only after reload brings a new bootstrap. Verifying is two steps in order: Send
 * code stores the verificationId the portal returns, which shows the code field and Verify button;
 * Verify sends that id with the code and, on success, clears the form and reloads. Every portal
 * call runs in the composition's coroutine scope and puts a failure message into error.
 */
package tech.zaltetix.communications.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.zaltetix.communications.BuildConfig
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository

/**
 * Settings in the More tab: call mode, a verified cell number, the app update notice.
 */
@Composable
fun SettingsSection(bootstrap: BootstrapResponse, repository: PortalRepository, reload: () -> Unit) {
    // Kept as a MutableState rather than a delegated var so that settingsUpdateDevice can write
    // the message into it.
    val error = remember { mutableStateOf<String?>(null) }
    /** The cell number as typed, shown as formatUsPhoneInput gives it. */
    var number by rememberSaveable { mutableStateOf("") }
    /** Set once the portal has sent a code to number. */
    var verificationId by rememberSaveable { mutableStateOf<String?>(null) }
    var code by rememberSaveable { mutableStateOf("") }
    // Requests started here are cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("settings-error")) }
        Text("Call mode", style = MaterialTheme.typography.titleMedium)
        // The selected chip follows the mode in bootstrap, not the tap, so it moves only once
        // reload has delivered the new mode.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("data" to "Over data", "callback" to "Callback").forEach { (mode, label) ->
                FilterChip(
                    selected = bootstrap.device.callMode == mode,
                    onClick = {
                        error.value = null
                        // reload brings the new mode into bootstrap, which the Phone tab reads.
                        scope.launch { settingsUpdateDevice(repository, mode, error).onSuccess { reload() } }
                    },
                    label = { Text(label) },
                    modifier = Modifier.testTag("call-mode-$mode"),
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("Cell number for Callback", style = MaterialTheme.typography.titleMedium)
        // Reflects bootstrap, so a newly verified number appears here after the reload that
        // follows Verify.
        Text(
            bootstrap.device.verifiedCellNumber?.let { "Verified: ${formatDialNumber(it)}" } ?: "No verified number",
            modifier = Modifier.testTag("verified-number"),
        )
        // Each edit is passed through formatUsPhoneInput before it is stored and shown.
        OutlinedTextField(
            number,
            { number = formatUsPhoneInput(it) },
            label = { Text("Cell number") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("cell-number"),
        )
        // Enabled only when the field holds exactly 11 digits, whatever spacing or punctuation the
        // formatting adds.
        Button(
            onClick = {
                error.value = null
                scope.launch {
                    // Sends the digits alone with a leading "+", so a field holding 11 digits d1
                    // to d11 is sent as "+d1…d11".
                    runCatching { repository.requestPhoneVerification("+" + number.filter(Char::isDigit)) }
                        .onSuccess { verificationId = it.verificationId; code = "" }
                        .onFailure { error.value = friendlyError(it) }
                }
            },
            enabled = number.count(Char::isDigit) == 11,
            modifier = Modifier.fillMaxWidth().testTag("send-code"),
        ) { Text("Send code") }
        // The code field and Verify button exist only while a verification is pending.
        verificationId?.let { id ->
            OutlinedTextField(
                code,
                { code = it.filter(Char::isDigit).take(6) },
                label = { Text("Code sent to $number") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("verify-code"),
            )
            Button(
                onClick = {
                    error.value = null
                    scope.launch {
                        // On success the pending verification and the typed number are cleared and
                        // bootstrap reloaded; on failure both stay so the user can retry or
                        // correct the code.
                        runCatching { repository.confirmPhone(id, code) }
                            .onSuccess { verificationId = null; number = ""; reload() }
                            .onFailure { error.value = friendlyError(it) }
                    }
                },
                enabled = code.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().testTag("verify"),
            ) { Text("Verify") }
        }
        // The notice appears only when the portal's versionCode is greater than this build's; an
        // equal or lower one hides it.
        bootstrap.appUpdate?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }?.let { update ->
            Spacer(Modifier.height(16.dp))
            Text("Version ${update.latestVersion} is available", style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("app-update"))
            update.releaseNotes?.let { Text(it) }
            // Opens the portal's download link in whatever handles that URI.
            Button(onClick = { uriHandler.openUri(update.downloadUrl) }, modifier = Modifier.fillMaxWidth().testTag("app-update-download")) {
                Text("Download update")
            }
        }
    }
}
