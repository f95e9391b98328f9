/*
 * Holds a list of conversation summaries, and nextCursor defaults to null when not given.
 */
package tech.zaltetix.communications.data

data class SmsConversationsResponse(
    val conversations: List<SmsConversationSummary>,
    val nextCursor: String? = null,
)
