/*
 * Immutable call screen snapshot that starts as "idle" with every flag false.
 */
package tech.zaltetix.communications.calling

data class CallUiState(
    val status: String = "idle",
    val detail: String = "",
    val destination: String = "",
    val muted: Boolean = false,
    val held: Boolean = false,
    val speaker: Boolean = false
)
