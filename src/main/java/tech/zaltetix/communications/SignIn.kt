package tech.zaltetix.communications

import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import tech.zaltetix.communications.data.BootstrapResponse
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.TwoFactorRequiredException

/**
 * Runs sign-in with the FCM device token, if one can be obtained, and maps
 * the result onto screen state. On [TwoFactorRequiredException] it also
 * records the two-factor method.
 */
internal suspend fun signIn(
    repository: PortalRepository,
    email: String,
    password: String,
    code: String,
    bootstrap: MutableState<BootstrapResponse?>,
    twoFactorMethod: MutableState<String?>,
    addingAccount: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // If no push token can be fetched, sign-in still goes ahead with a null token.
    val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
    // A blank two-factor code is sent as null.
    runCatching { repository.login(email, password, token, code.takeUnless { it.isBlank() }) }
        .onSuccess {
            bootstrap.value = it
            // Success clears any pending two-factor prompt.
            twoFactorMethod.value = null
            addingAccount.value = false
        }
        .onFailure {
            // Other failures leave twoFactorMethod as it was.
            if (it is TwoFactorRequiredException) twoFactorMethod.value = it.method
            error.value = it.message ?: "Sign in failed."
        }
    // Runs after both success and failure, so loading is always reset.
    loading.value = false
}
