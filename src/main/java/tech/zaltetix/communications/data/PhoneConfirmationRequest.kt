/*
 * Sends back the verificationId from the request step along with the code.
 */
package tech.zaltetix.communications.data

data class PhoneConfirmationRequest(
    val verificationId: String,
    val code: String
)
