/*
 * Holds a user's id, name, email, role and optional default extension.
 */
package tech.zaltetix.communications.data

data class MobileUser(
    val id: String,
    val name: String,
    val email: String,
    val role: String,
    val defaultExtension: String? = null
)
