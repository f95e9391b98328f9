/*
 * Groups user, device, extension and number data into one value; appUpdate defaults to null.
 */
package tech.zaltetix.communications.data

data class BootstrapResponse(
    val apiVersion: Int,
    val user: MobileUser,
    val device: MobileDeviceSummary,
    val extensions: List<ExtensionSummary>,
    val numbers: List<NumberSummary>,
    val appUpdate: AppUpdateInfo? = null,
)
