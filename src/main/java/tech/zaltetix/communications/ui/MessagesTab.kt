/*
 * Runs SMS messaging as three screens inside one column, chosen by two state values of
 * MessagesTab: an open conversation shows its thread, creating shows the form for a new
 * conversation, and otherwise the paged list of conversations shows. Each screen loads its own
 * data through PortalRepository and shows failures through friendlyError and ErrorText. The list
 * and the form hand a conversation up through open, and the back actions reset that state, so the
 * list composes afresh and fetches its first page again. Every state here is plain remember, so it
 * is lost when the tab leaves the composition.
 */
package tech.zaltetix.communications.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.SmsConversationSummary
import tech.zaltetix.communications.data.SmsMessage

/**
 * The Messages tab: SMS conversations, a thread, sending, and a new conversation.
 */
@Composable
fun MessagesTab(bootstrap: BootstrapResponse, repository: PortalRepository) {
    // The conversation shown as a thread; with none, the new-conversation form while creating,
    // else the list (loaded anew each time it shows).
    var open by remember { mutableStateOf<SmsConversationSummary?>(null) }
    // When both are set, the open conversation wins, because the when below checks it first; a
    // successful NewConversation sets open and clears creating together.
    var creating by remember { mutableStateOf(false) }
    // Copied into a local val so that the null check in the when smart-casts it; a delegated var
    // cannot be smart-cast.
    val conversation = open
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        when {
            conversation != null -> ConversationThread(repository, conversation) { open = null }
            creating -> NewConversation(bootstrap, repository, { creating = false }) {
                open = it
                creating = false
            }
            else -> Conversations(repository, { open = it }) { creating = true }
        }
    }
}

/**
 * Shows the New conversation button, any load error, and the conversations page by page; tapping a
 * row passes its summary to open.
 */
@Composable
private fun Conversations(
    repository: PortalRepository,
    open: (SmsConversationSummary) -> Unit,
    create: () -> Unit,
) {
    val conversations = remember { mutableStateListOf<SmsConversationSummary>() }
    // The cursor of the next page; null once the last page is in.
    var cursor by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Pages are appended and the list is never cleared: this screen loads its first page only
    // once, from the effect below. A failure keeps the rows already shown and sets error.
    val load: suspend (String?) -> Unit = { from ->
        runCatching { repository.conversations(from) }
            .onSuccess { conversations += it.conversations; cursor = it.nextCursor }
            .onFailure { error = friendlyError(it) }
    }
    LaunchedEffect(Unit) { load(null) }
    Button(onClick = create, modifier = Modifier.fillMaxWidth().testTag("new-conversation")) {
        Text("New conversation")
    }
    ErrorText(error)
    // Only this inner column scrolls, so the button and the error stay fixed above the list.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        conversations.forEach { c ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { open(c) }
                    .padding(vertical = 10.dp)
                    .testTag("conversation-${c.id}"),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(formatDialNumber(c.remoteNumber), style = MaterialTheme.typography.titleMedium)
                    Text(
                        "via ${c.localNumber.label ?: formatDialNumber(c.localNumber.number)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A conversation without lastMessageAt shows no date, and its unread count
                    // shows only when it is above zero.
                    c.lastMessageAt?.let { Text(shortDate(it), style = MaterialTheme.typography.labelMedium) }
                    if (c.unreadCount > 0) Text("${c.unreadCount} unread", color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // it is the cursor stored from the last page, so Load more fetches the page after the last
        // one shown and adds it to the end.
        cursor?.let {
            OutlinedButton(
                onClick = { scope.launch { load(it) } },
                modifier = Modifier.fillMaxWidth().testTag("conversations-more"),
            ) { Text("Load more") }
        }
    }
}

/**
 * Shows one conversation's messages, oldest at the top, with Load older, a message field and Send.
 * It is an extension of ColumnScope so its message column can take weight(1f) and fill the space
 * between the header and the send row. The first page loads once, older pages are put in front on
 * request, and each sent message is appended.
 */
@Composable
private fun ColumnScope.ConversationThread(
    repository: PortalRepository,
    conversation: SmsConversationSummary,
    back: () -> Unit,
) {
    val messages = remember { mutableStateListOf<SmsMessage>() }
    // The cursor of the next older page; null once the oldest is in.
    var older by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True while a send is out, so one tap sends the message once.
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Held here rather than created inline, so the effect that scrolls to the newest message can
    // read maxValue.
    val scroll = rememberScrollState()
    // A page is oldest first and goes before the messages shown. A message sent since the first
    // page shifts the portal's pages, so one already shown can come again and is left out.
    val load: suspend (String?) -> Unit = { from ->
        runCatching { repository.messages(conversation.id, from) }
            .onSuccess { page ->
                messages.addAll(0, page.messages.filter { m -> messages.none { it.id == m.id } })
                // Stored even when every message of the page was already shown, so the next tap
                // asks for the page after this one.
                older = page.nextCursor
            }
            .onFailure { error = friendlyError(it) }
    }
    LaunchedEffect(Unit) { load(null) }
    // The newest message shows on opening and after a send, not after loading older ones.
    LaunchedEffect(messages.lastOrNull()) { scroll.animateScrollTo(scroll.maxValue) }
    TextButton(onClick = back, modifier = Modifier.testTag("messages-back")) { Text("Back") }
    Text(formatDialNumber(conversation.remoteNumber), style = MaterialTheme.typography.titleMedium)
    Text(
        "via ${conversation.localNumber.label ?: formatDialNumber(conversation.localNumber.number)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Load older sits at the top of the scrolling column, above the oldest message shown.
    Column(Modifier.weight(1f).verticalScroll(scroll)) {
        older?.let {
            TextButton(onClick = { scope.launch { load(it) } }, modifier = Modifier.testTag("load-older")) {
                Text("Load older")
            }
        }
        // Only the direction "outbound" puts a message at the right in primaryContainer; any other
        // value is shown at the left as incoming.
        messages.forEach { message ->
            val out = message.direction == "outbound"
            Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalAlignment = if (out) Alignment.End else Alignment.Start,
            ) {
                Surface(
                    color = if (out) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(message.body)
                        // status and the date are left out when null, so an incoming message with
                        // neither reads just "In".
                        Text(
                            listOfNotNull(if (out) "Out" else "In", message.status, message.createdAt?.let { shortDate(it) })
                                .joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        message.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
    ErrorText(error)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            text,
            { text = it },
            label = { Text("Message") },
            modifier = Modifier.weight(1f).padding(end = 8.dp).testTag("message-text"),
        )
        // sending is set before the coroutine is launched, so the button is disabled from the next
        // frame on, before the request has gone out.
        Button(
            onClick = {
                sending = true
                scope.launch {
                    // text is read when the coroutine runs and is cleared only on success, so a
                    // failed message stays in the field for another try. Appending the returned
                    // message changes messages.lastOrNull(), which restarts the scroll effect and
                    // brings it into view.
                    runCatching { repository.sendMessage(conversation.id, text) }
                        .onSuccess { messages += it; text = ""; error = null }
                        .onFailure { error = friendlyError(it) }
                    sending = false
                }
            },
            enabled = text.isNotBlank() && !sending,
            modifier = Modifier.testTag("send"),
        ) { Text(if (sending) "Sending…" else "Send") }
    }
}

/**
 * Lets the user pick one of their SMS-enabled numbers and type the other party's number, then asks
 * the portal for the conversation between them and hands it to open.
 */
@Composable
private fun NewConversation(
    bootstrap: BootstrapResponse,
    repository: PortalRepository,
    back: () -> Unit,
    open: (SmsConversationSummary) -> Unit,
) {
    // With no SMS-enabled number, no chip shows and from stays null, which keeps the start button
    // disabled.
    val numbers = bootstrap.numbers.filter { it.smsEnabled }
    // The id of the chosen SMS number to text from.
    var from by remember { mutableStateOf(numbers.firstOrNull()?.id) }
    var remote by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    TextButton(onClick = back, modifier = Modifier.testTag("messages-back")) { Text("Back") }
    Text("New conversation", style = MaterialTheme.typography.titleMedium)
    Text("From", color = MaterialTheme.colorScheme.onSurfaceVariant)
    numbers.forEach { number ->
        FilterChip(
            selected = from == number.id,
            onClick = { from = number.id },
            label = { Text(listOfNotNull(number.label, formatDialNumber(number.number)).joinToString("  ")) },
            modifier = Modifier.testTag("from-${number.id}"),
        )
    }
    OutlinedTextField(
        remote,
        { remote = formatUsPhoneInput(it) },
        label = { Text("To") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth().testTag("remote-number"),
    )
    ErrorText(error)
    // The button needs exactly eleven digits, a 1 and then ten more; "1 555 123 4567" counts 11.
    // The from!! in onClick relies on this enabled check, which requires from to be non-null.
    Button(
        onClick = {
            scope.launch {
                // The portal keeps numbers as +1 and ten digits, so the spaces go.
                runCatching { repository.createConversation(from!!, remote.replace(" ", "")) }
                    .onSuccess(open)
                    .onFailure { error = friendlyError(it) }
            }
        },
        enabled = from != null && remote.count(Char::isDigit) == 11,
        modifier = Modifier.fillMaxWidth().testTag("create-conversation"),
    ) { Text("Start conversation") }
}

/** A failure's message from friendlyError; nothing while error is null. */
@Composable
private fun ErrorText(error: String?) {
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("messages-error")) }
}
