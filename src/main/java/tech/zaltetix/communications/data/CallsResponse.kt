package tech.zaltetix.communications.data

/**
 * Holds one page of calls, newest first; nextCursor is null on the last page.
 */
data class CallsResponse(
    val calls: List<CallRecord>,
    val nextCursor: String? = null,
)
