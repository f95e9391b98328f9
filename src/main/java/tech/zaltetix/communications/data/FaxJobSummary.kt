/*
 * Describes one fax job: id, direction and status are required, and other fields default to null.
 */
package tech.zaltetix.communications.data

data class FaxJobSummary(
    val id: String,
    val direction: String,
    val status: String,
    val remoteNumber: String? = null,
    val fileName: String? = null,
    val pageCount: Int? = null,
    val createdAt: String? = null,
    val errorMessage: String? = null
)
