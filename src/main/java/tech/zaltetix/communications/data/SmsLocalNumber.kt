/*
 * Holds a number string with an optional label that defaults to null.
 */
package tech.zaltetix.communications.data

data class SmsLocalNumber(
    val number: String,
    val label: String? = null,
)
