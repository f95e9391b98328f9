/*
 * Holds one extension's identifiers; only id and pbxBoxId are required.
 */
package tech.zaltetix.communications.data

data class ExtensionSummary(
    val id: String,
    val pbxBoxId: String,
    val extension: String?,
    val number: String?,
    val name: String?
)
