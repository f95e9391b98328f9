package tech.zaltetix.communications.data

/**
 * Both fields are optional; a null one is left out of the PATCH body, so the portal keeps its
 * value. callMode takes the values of MobileDeviceSummary.callMode.
 */
data class DeviceUpdate(
    val callMode: String? = null,
    val fcmToken: String? = null,
)
