/*
 * Wraps exactly one FaxJobSummary, unlike FaxJobsResponse, which carries a list.
 */
package tech.zaltetix.communications.data

data class FaxJobResponse(val job: FaxJobSummary)
