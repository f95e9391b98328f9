package tech.zaltetix.communications.data

/**
 * localNumberId is the id of one of the user's SMS-enabled NumberSummary entries.
 */
data class CreateConversationRequest(
    val localNumberId: String,
    val remoteNumber: String,
)
