package tech.zaltetix.communications.ui

import androidx.compose.runtime.MutableState
import tech.zaltetix.communications.data.DeviceUpdate
import tech.zaltetix.communications.data.PortalRepository

/**
 * Any exception, cancellation included, becomes a message in error and is never rethrown.
 */
suspend fun settingsUpdateDeviceB(repository: PortalRepository, value: String, error: MutableState<String?>) = runCatching { repository.updateDevice(DeviceUpdate(value)) }.onFailure { error.value = friendlyError(it) }
