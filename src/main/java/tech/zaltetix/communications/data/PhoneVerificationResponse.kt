/*
 * First verification step's reply: the id to confirm with, plus expiresIn.
 */
package tech.zaltetix.communications.data

data class PhoneVerificationResponse(
    val verificationId: String,
    val expiresIn: Int
)
