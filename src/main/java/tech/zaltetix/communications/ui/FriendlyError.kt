package tech.zaltetix.communications.ui

import java.io.IOException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The message a screen shows for a failure: a network failure and an expired session read as
 * such, a server's refusal gives the portal's own "error" text when it sends one.
 */
fun friendlyError(error: Throwable): String = when (error) {
    is IOException -> "The network connection failed. Try again."
    is HttpException -> if (error.code() == 401) {
        "Your session expired. Sign in again."
    } else {
        runCatching { JSONObject(error.response()?.errorBody()?.string().orEmpty()).getString("error") }
            .getOrNull() ?: "The server refused the request (HTTP ${error.code()})."
    }
    else -> error.message ?: "Something went wrong. Try again."
}
