package tech.zaltetix.communications.ui

import androidx.compose.runtime.MutableState
import tech.zaltetix.communications.data.DeviceUpdate
import tech.zaltetix.communications.data.PortalRepository

/**
 * Failures are caught and shown through error; the caller gets the Result back.
 * Any exception, cancellation included, becomes a message in error and is never rethrown.
 */
suspend fun settingsUpdateDevice(repository: PortalRepository, value: String, error: MutableState<String?>) = runCatching { repository.updateDevice(DeviceUpdate(value)) }.onFailure { error.value = friendlyError(it) }
