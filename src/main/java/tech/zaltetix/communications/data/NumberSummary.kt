/*
 * Describes one number with an optional label and SMS and fax flags.
 */
package tech.zaltetix.communications.data

data class NumberSummary(
    val id: String,
    val number: String,
    val label: String?,
    val smsEnabled: Boolean,
    val faxEnabled: Boolean
)
