/*
 * Holds an account's id, name and email, all required non-null strings.
 */
package tech.zaltetix.communications.data

data class SavedAccount(
    val id: String,
    val name: String,
    val email: String,
)
