/*
 * Hosts the Compose UI and picks one of three views: a spinner while a saved session loads, the
 * sign-in form while no bootstrap data is held, or the home screen once bootstrap data exists.
 * JointtechsApp owns the screen state as remembered MutableStates. signIn and loadActiveAccount
 * write into that state, and recomposition picks the branch. If the repository cannot be created,
 * a recovery screen replaces everything. Cancel, reload and account switching all go through
 * loadActiveAccount.
 */
package tech.zaltetix.communications

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.ui.JointtechsHome
import tech.zaltetix.communications.ui.components.JointtechsBrand
import tech.zaltetix.communications.ui.theme.JointtechsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate so the splash theme is handled before
        // the activity sets up its window.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        runCatching {
            FirebaseCrashlytics.getInstance()
                .setCustomKey("app_start_phase", "main_activity_created")
        }
        setContent { JointtechsTheme { JointtechsApp() } }
    }
}

@Composable
fun JointtechsApp() {
    val context = LocalContext.current
    // The Result is remembered, so a throwing get is not retried on recomposition. It is only
    // tried again when the activity is recreated.
    val repositoryResult = remember { runCatching { PortalRepository.get(context) } }
    val repository = repositoryResult.getOrNull()
    if (repository == null) {
        StartupFailureScreen(repositoryResult.exceptionOrNull())
        return
    }
    // Each state is held as a MutableState object as well as a delegated var, because signIn
    // receives the objects themselves and writes its results through them.
    val bootstrapState = remember { mutableStateOf<BootstrapResponse?>(null) }
    var bootstrap by bootstrapState
    // Loading starts true only when a saved session exists, so the first frame shows the spinner
    // instead of briefly showing the login form.
    val loadingState = remember { mutableStateOf(repository.hasSession()) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val twoFactorState = remember { mutableStateOf<String?>(null) }
    var twoFactorMethod by twoFactorState
    val addingAccountState = remember { mutableStateOf(false) }
    var addingAccount by addingAccountState
    val appScope = rememberCoroutineScope()
    // Runs once on first composition. Without a session it does nothing. With a session, a failed
    // bootstrap leaves bootstrap null, so the login form appears with the expiry message.
    LaunchedEffect(Unit) {
        runCatching {
            FirebaseCrashlytics.getInstance().setCustomKey("app_start_phase", "compose_first_frame")
        }
        if (repository.hasSession()) {
            runCatching { repository.bootstrap() }.onSuccess { bootstrap = it }
                .onFailure { error = "Your session expired. Sign in again." }
            loading = false
        }
    }
    Surface(Modifier.fillMaxSize()) {
        if (loading) Box(
            Modifier.fillMaxSize().testTag("startup-loading"),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        } else if (bootstrap == null) LoginScreen(
            error = error,
            twoFactorMethod = twoFactorMethod,
            cancel = if (addingAccount && repository.hasSession()) ({
                addingAccount = false
                appScope.loadActiveAccount(repository, { loading = it }, { error = it }, { bootstrap = it })
            }) else null,
            login = { email, password, code ->
                // The form stays on screen while signing in, so its fields are kept for the
                // two-factor step and after an error.
                error = null
                CoroutineScope(Dispatchers.Main).launch {
                    signIn(
                        repository, email, password, code,
                        bootstrapState, twoFactorState, addingAccountState, errorState, loadingState,
                    )
                }
            },
        ) else {
            JointtechsHome(
                bootstrap!!,
                repository,
                repository.accounts(),
                repository.activeAccountId(),
                // No spinner: the home screen stays, with its open tab and page, while bootstrap reloads.
                { appScope.loadActiveAccount(repository, {}, { error = it }, { bootstrap = it }) },
                {
                    // Clearing bootstrap switches the branch to LoginScreen, and addingAccount
                    // enables its Cancel button.
                    addingAccount = true
                    bootstrap = null
                    error = null
                },
                { accountId ->
                    if (repository.switchAccount(accountId)) {
                        appScope.loadActiveAccount(repository, { loading = it }, { error = it }, { bootstrap = it })
                    }
                },
            )
        }
    }
}

/**
 * Loading and error are set synchronously before the coroutine starts, so the spinner or the
 * cleared error shows at once. With no session, bootstrap becomes null, which shows the login
 * form. A failing bootstrap also yields null, plus the expiry message. Loading is cleared after
 * the launched block finishes.
 */
private fun CoroutineScope.loadActiveAccount(
    repository: PortalRepository,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setBootstrap: (BootstrapResponse?) -> Unit,
) {
    setLoading(repository.hasSession()); setError(null)
    launch {
        val loaded = if (!repository.hasSession()) null else runCatching { repository.bootstrap() }
            .getOrElse { setError("Your session expired. Sign in again."); null }
        setBootstrap(loaded)
        setLoading(false)
    }
}

@Composable
private fun StartupFailureScreen(error: Throwable?) {
    val activity = LocalActivity.current
    // Keyed on the error, so each distinct failure is recorded once rather than on every
    // recomposition.
    LaunchedEffect(error) {
        error?.let { runCatching { FirebaseCrashlytics.getInstance().recordException(it) } }
    }
    Column(
        Modifier.fillMaxSize().padding(28.dp).testTag("startup-recovery"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        JointtechsBrand(compact = true)
        Spacer(Modifier.height(24.dp))
        Text("The app could not finish starting.", style = MaterialTheme.typography.titleMedium)
        Text("Your phone and PBX were not changed. Restart the app to try again.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))
        // Recreating the activity discards the remembered repository result, so
        // PortalRepository.get runs again. If there is no activity, the button does nothing.
        Button(onClick = { activity?.recreate() }) { Text("Restart") }
    }
}

@Composable
private fun LoginScreen(
    error: String?,
    twoFactorMethod: String?,
    cancel: (() -> Unit)?,
    login: (String, String, String) -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .padding(28.dp)
            .testTag("login-screen"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        JointtechsBrand()
        Spacer(Modifier.height(34.dp))
        OutlinedTextField(
            email,
            { email = it },
            label = { Text("Email") },
            singleLine = true,
            enabled = twoFactorMethod == null,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("email"),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            password,
            { password = it },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            enabled = twoFactorMethod == null,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("password"),
        )
        if (twoFactorMethod != null) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { value -> code = value.filter(Char::isDigit).take(6) },
                label = {
                    Text(
                        if (twoFactorMethod == "email") "Email verification code" else "Authenticator code",
                    )
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("two-factor-code"),
            )
        }
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("login-error"))
        }
        Spacer(Modifier.height(20.dp))
        // Email is trimmed on submit but the password is passed as typed. Once two-factor is
        // pending, a full six-digit code is required. Before that the code is empty, and signIn
        // sends null for it.
        Button(
            onClick = { login(email.trim(), password, code) },
            enabled = email.isNotBlank() &&
                password.isNotBlank() &&
                (twoFactorMethod == null || code.length == 6),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("sign-in"),
        ) {
            Text(if (twoFactorMethod == null) "Sign in" else "Verify")
        }
        if (cancel != null) {
            TextButton(onClick = cancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}
