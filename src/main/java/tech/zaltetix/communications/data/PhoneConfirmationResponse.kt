/*
 * Reports whether confirmation succeeded, together with the confirmed phone number.
 */
package tech.zaltetix.communications.data

data class PhoneConfirmationResponse(
    val verified: Boolean,
    val phoneNumber: String
)
