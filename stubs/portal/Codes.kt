// Stand-in for the company portal, used by the app's tests and the device run. This file holds
// the small codecs it needs: random tokens and codes, base32 + TOTP, WAV tones and multipart.
package stubs.portal

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin

private val random = SecureRandom()

internal fun randomHex(bytes: Int = 16): String =
    ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

internal fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

/** RFC 4648 base32; padding, spaces and case are ignored. */
fun base32Decode(text: String): ByteArray {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val out = ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (c in text.uppercase()) {
        if (c == '=' || c.isWhitespace()) continue
        val value = alphabet.indexOf(c)
        require(value >= 0) { "Not base32: $c" }
        buffer = (buffer shl 5) or value
        bits += 5
        if (bits >= 8) {
            bits -= 8
            out.write((buffer shr bits) and 0xff)
        }
    }
    return out.toByteArray()
}

/** RFC 6238 code (HmacSHA1, 30 s step, 6 digits) for a base32 secret; tests use it to log in. */
fun totpCode(secret: String, atMillis: Long = System.currentTimeMillis(), stepOffset: Int = 0): String {
    val counter = atMillis / 30_000 + stepOffset
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(base32Decode(secret), "HmacSHA1"))
    val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
    val offset = hash.last().toInt() and 0x0f
    val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
    return "%06d".format(binary % 1_000_000)
}

/** Accepts the current step and one step either side. */
internal fun totpMatches(secret: String, code: String): Boolean =
    (-1..1).any { totpCode(secret, stepOffset = it) == code }

/** A quiet 440 Hz tone: 8 kHz mono 16-bit PCM WAV lasting the given seconds. */
internal fun toneWav(seconds: Int): ByteArray {
    val rate = 8000
    val samples = rate * seconds
    val dataSize = samples * 2
    val out = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
    out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
    out.putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(dataSize)
    for (i in 0 until samples) out.putShort((sin(2 * PI * 440 * i / rate) * 800).toInt().toShort())
    return out.array()
}

internal class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8).trim()
}

/** Minimal multipart/form-data reader: parts by name, boundary from the Content-Type header. */
internal fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
    if (boundary.isNullOrEmpty()) throw HttpError(400, "Expected multipart/form-data with a boundary.")
    // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
    val text = "\r\n" + String(body, Charsets.ISO_8859_1)
    val parts = mutableMapOf<String, Part>()
    for (chunk in text.split("\r\n--$boundary").drop(1)) {
        if (chunk.startsWith("--")) break
        val headers = chunk.substringBefore("\r\n\r\n")
        val content = chunk.substringAfter("\r\n\r\n", "")
        val name = Regex(";\\s*name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
        val fileName = Regex(";\\s*filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
        parts[name] = Part(name, fileName, content.toByteArray(Charsets.ISO_8859_1))
    }
    return parts
}

/** PDFs: count of "/Type /Page" not followed by "s", at least 1; any other file is one page. */
internal fun pageCount(part: Part): Int {
    val text = String(part.bytes, Charsets.ISO_8859_1)
    val pdf = text.startsWith("%PDF") || part.fileName.orEmpty().endsWith(".pdf", ignoreCase = true)
    return if (pdf) Regex("/Type\\s*/Page(?!s)").findAll(text).count().coerceAtLeast(1) else 1
}
