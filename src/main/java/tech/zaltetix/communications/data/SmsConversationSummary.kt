/*
 * Describes a conversation with a remote number, where unreadCount defaults to 0, lastMessageAt to
 * null and messages to an empty list.
 */
package tech.zaltetix.communications.data

data class SmsConversationSummary(
    val id: String,
    val remoteNumber: String,
    val unreadCount: Int = 0,
    val lastMessageAt: String? = null,
    val localNumber: SmsLocalNumber,
    val messages: List<SmsMessage> = emptyList(),
)
