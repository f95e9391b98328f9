/*
 * Holds a device's id, call mode and optional verified cell number.
 */
package tech.zaltetix.communications.data

data class MobileDeviceSummary(
    val id: String,
    val callMode: String,
    val verifiedCellNumber: String? = null
)
