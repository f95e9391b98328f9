package tech.zaltetix.communications.data

/**
 * Wraps the conversation that createConversation made or found.
 */
data class ConversationResponse(val conversation: SmsConversationSummary)
