/*
 * Turns stored timestamps and phone digits into display text. The date and dial formatters return
 * their input unchanged when it does not match.
 */
package tech.zaltetix.communications.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun shortDate(value: String, zoneId: ZoneId = ZoneId.systemDefault()): String {
    // Tries an instant with a Z suffix, then an offset date-time, then a local date-time. The
    // first parse that succeeds is converted to zoneId.
    val formatted = (runCatching { Instant.parse(value).atZone(zoneId) }
        .getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zoneId) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value).atZone(zoneId) }.getOrNull())
        ?.format(twelveHourDateTime)
    // Unparseable text is shown exactly as stored.
    return formatted ?: value
}

fun formatDialNumber(value: String): String {
    val digits = value.filter { it.isDigit() }
    return when {
        // All non-digits are ignored, so "1 (212) 555-0123" gives "+1 212 555 0123".
        digits.length == 11 && digits.startsWith("1") ->
            "+1 ${digits.substring(1, 4)} ${digits.substring(4, 7)} ${digits.substring(7)}"
        digits.length == 10 ->
            "${digits.substring(0, 3)} ${digits.substring(3, 6)} ${digits.substring(6)}"
        else -> value
    }
}

fun formatUsPhoneInput(value: String): String {
    // Drops one leading 1 and keeps at most ten digits, so typing "1212555" gives "+1 212 555".
    // Empty input still shows "+1".
    val digits = value.filter { it.isDigit() }.removePrefix("1").take(10)
    return buildString {
        append("+1")
        if (digits.isNotEmpty()) append(" ").append(digits.take(3))
        if (digits.length > 3) append(" ").append(digits.substring(3, minOf(6, digits.length)))
        if (digits.length > 6) append(" ").append(digits.substring(6))
    }
}

/**
 * Locale.US fixes month names and AM/PM, giving text like "Mar 5, 3:07 PM".
 */
private val twelveHourDateTime = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)
