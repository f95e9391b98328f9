package tech.zaltetix.communications.data

/**
 * The cell number to verify; the portal texts it a code for PhoneConfirmationRequest.
 */
data class PhoneVerificationRequest(val number: String)
