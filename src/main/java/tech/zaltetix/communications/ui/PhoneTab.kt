/*
 * Places calls from a chosen extension to a typed or requested number, over data or by callback,
 * and shows InCall instead of the dialer while CallCoordinator reports a status other than "idle".
 * Every dial goes through dial, which for data calls without the microphone permission first asks
 * for it and keeps the number in waiting until the answer comes; then place asks the portal to
 * start the call and passes the response to CallCoordinator.start. Failures become text through
 * friendlyError, show under the button and go to CallCoordinator.fail. The extension, the number
 * and the mode survive recreation; error, callback and waiting do not.
 */
package tech.zaltetix.communications.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.zaltetix.communications.calling.CallCoordinator
import tech.zaltetix.communications.calling.CallUiState
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.StartCallRequest

/**
 * The Phone tab: pick the source extension, dial, choose the mode and call; the call while it lasts. callRequest is a number that Recents or Contacts asked to call.
 */
@Composable
fun PhoneTab(bootstrap: BootstrapResponse, repository: PortalRepository, callRequest: String?, callRequestHandled: () -> Unit) {
    val context = LocalContext.current
    // Collected from CallCoordinator's shared state flow, so the tab also picks up a call that is
    // already in progress when it composes.
    val call by CallCoordinator.state.collectAsState()
    // The user's default extension first, then the rest in the portal's order.
    val extensions = bootstrap.extensions.filter { it.extension != null }.sortedBy { it.extension != bootstrap.user.defaultExtension }
    // Starts on the first extension after sorting, which is the default extension when the user
    // has it; with no extension at all it is empty, which keeps the Call button disabled.
    var extension by rememberSaveable { mutableStateOf(extensions.firstOrNull()?.extension.orEmpty()) }
    var number by rememberSaveable { mutableStateOf("") }
    // Starts from the device's stored callMode and is sent with every StartCallRequest.
    var mode by rememberSaveable { mutableStateOf(bootstrap.device.callMode) }
    /** Why the last call could not be placed. */
    var error by remember { mutableStateOf<String?>(null) }
    /** What a callback call tells: the portal rings the user's cell phone. */
    var callback by remember { mutableStateOf<String?>(null) }
    /** The number that waits for the answer to the microphone request. */
    var waiting by remember { mutableStateOf<String?>(null) }
    // Clears the previous error and callback note first, so only the outcome of the latest attempt
    // shows.
    val place = { to: String ->
        error = null
        callback = null
        // Not tied to this tab, so leaving it does not cancel the call being set up; on the main
        // thread throughout, as CallCoordinator.start makes the SIP WebView.
        CoroutineScope(Dispatchers.Main).launch {
            // An exception from the portal request or from CallCoordinator.start ends in
            // onFailure; the block's result is the mode the response reports as selected, not the
            // mode that was sent.
            runCatching {
                val response = repository.startCall(StartCallRequest(extension, to, mode, CallCoordinator.networkHealth(context)))
                CallCoordinator.start(context, repository, response)
                response.selectedMode
            }.onSuccess {
                // Only a selected mode of "callback" sets the note; any other mode leaves both
                // messages empty.
                if (it == "callback") callback = "Your cell phone will ring: answer it to be connected to ${formatDialNumber(to)}."
            }.onFailure {
                val message = friendlyError(it)
                error = message
                CallCoordinator.fail(message)
            }
        }
    }
    // A denial leaves the call unplaced and shows why; waiting is cleared after either answer, so
    // a later result with no pending number does nothing.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        waiting?.let { if (granted) place(it) else error = "Calls over data need the microphone." }
        waiting = null
    }
    // The WebView's call gets the microphone only while the app holds RECORD_AUDIO.
    val dial = { to: String ->
        if (mode == "data" && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Only a data call without the permission waits here; a callback call, or a data call
            // with the permission already granted, goes straight to place.
            waiting = to
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            place(to)
        }
    }
    // Keyed on callRequest, so each new number from Recents or Contacts dials once;
    // callRequestHandled then sets the key to null, and that rerun does nothing.
    LaunchedEffect(callRequest) {
        callRequest?.let {
            dial(it)
            callRequestHandled()
        }
    }
    // The launchers and the effect above are set up before this return, so they stay in the
    // composition while the call screen shows.
    if (call.status != "idle") {
        InCall(call)
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Text("Call from", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            extensions.forEach {
                FilterChip(
                    selected = extension == it.extension,
                    onClick = { extension = it.extension.orEmpty() },
                    label = { Text(listOfNotNull(it.extension, it.name).joinToString(" · ")) },
                    modifier = Modifier.testTag("extension-${it.extension}"),
                )
            }
        }
        OutlinedTextField(
            number,
            { number = it },
            label = { Text("Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().testTag("dial-number"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("data" to "Over data", "callback" to "Callback").forEach { (value, label) ->
                FilterChip(
                    selected = mode == value,
                    onClick = { mode = value },
                    label = { Text(label) },
                    modifier = Modifier.testTag("mode-$value"),
                )
            }
        }
        // The Call button needs both a number and an extension, and it dials the trimmed number;
        // the outer trim in its label drops the trailing space when the formatted number is empty.
        Button(
            onClick = { dial(number.trim()) },
            enabled = number.isNotBlank() && extension.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().testTag("dial-call"),
        ) { Text("Call ${formatDialNumber(number.trim())}".trim()) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("call-error")) }
        callback?.let { Text(it, modifier = Modifier.testTag("call-callback")) }
    }
}

/**
 * A data call while it lasts: where it goes, its state, and mute, hold, speaker, keypad and end.
 */
@Composable
private fun InCall(call: CallUiState) {
    // keypad and sent are remembered inside InCall, so they reset when the status returns to
    // "idle" and the dialer replaces this screen.
    var keypad by remember { mutableStateOf(false) }
    /** The digits sent during this call. */
    var sent by remember { mutableStateOf("") }
    // Mute, hold and digits reach the far end only once the call is up.
    val up = call.status == "active" || call.status == "held"
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("in-call"),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterHorizontally,
    ) {
        Text(formatDialNumber(call.destination), style = MaterialTheme.typography.headlineMedium)
        Text(call.status.replaceFirstChar(Char::uppercase), style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("call-status"))
        if (call.detail.isNotBlank()) Text(call.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fifth argument is enabled: mute, hold and the keypad wait for up, while the
            // speaker can be toggled at any status.
            FilterChip(call.muted, CallCoordinator::mute, { Text("Mute") }, Modifier.testTag("call-mute"), up)
            FilterChip(call.held, CallCoordinator::hold, { Text("Hold") }, Modifier.testTag("call-hold"), up)
            FilterChip(call.speaker, CallCoordinator::speaker, { Text("Speaker") }, Modifier.testTag("call-speaker"))
            FilterChip(keypad, { keypad = !keypad }, { Text("Keypad") }, Modifier.testTag("call-keypad"), up)
        }
        if (keypad) {
            Text(sent, style = MaterialTheme.typography.titleLarge)
            // Four rows of three keys form the phone keypad; each string is iterated character by
            // character.
            listOf("123", "456", "789", "*0#").forEach { keys ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each press adds its character to the digits shown and passes it to
                    // CallCoordinator.dtmf.
                    keys.forEach { key ->
                        OutlinedButton(
                            onClick = {
                                sent += key
                                CallCoordinator.dtmf(key)
                            },
                            modifier = Modifier.testTag("key-$key"),
                        ) { Text("$key") }
                    }
                }
            }
        }
        // Ending is left to CallCoordinator; this screen stays until its state reports "idle"
        // again.
        Button(
            onClick = CallCoordinator::end,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            modifier = Modifier.fillMaxWidth().testTag("call-end"),
        ) { Text("End call") }
    }
}
