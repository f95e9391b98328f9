/*
 * Signs out through the repository, then notifies the caller.
 */
package tech.zaltetix.communications.ui

import tech.zaltetix.communications.data.PortalRepository

suspend fun settingsLogout(repository: PortalRepository, signedOut: () -> Unit) {
    repository.logout()
    // Skipped if logout throws.
    signedOut()
}
