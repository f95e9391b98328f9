/*
 * Holds a list of fax job summaries plus an optional nextCursor string.
 */
package tech.zaltetix.communications.data

data class FaxJobsResponse(
    val jobs: List<FaxJobSummary>,
    val nextCursor: String? = null
)
