/*
 * Wraps exactly one SmsMessage under the message field.
 */
package tech.zaltetix.communications.data

data class MessageResponse(val message: SmsMessage)
