/*
 * Runs a SIP engine inside a hidden WebView that loads a bundled HTML page and drives it through
 * JavaScript. Each command waits for the page to report "ready", then calls a function on
 * window.jointtechsSip with a fresh id. It then suspends until the page reports that id's outcome
 * through the AndroidSip bridge. The bridge also passes every state change to CallCoordinator and
 * derives the registered flag from it.
 */
package tech.zaltetix.communications.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import tech.zaltetix.communications.BuildConfig
import tech.zaltetix.communications.data.SipCredentials

class WebViewSipEngine(context: Context) : SipEngine {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ready = CompletableDeferred<Unit>()
    /**
     * Maps command ids to their awaiting deferreds; onResult or the finally block in command
     * removes each entry, whichever runs first.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * Volatile because bridge callbacks arrive on a WebView background thread while registered can
     * be read from other threads.
     */
    @Volatile private var registrationState = false
    /**
     * Declared after ready and pending so the Bridge created here finds them initialized.
     */
    val webView = createWebView()
    override val registered get() = registrationState

    private fun createWebView(): WebView {
        val view = WebView(appContext)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = false
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.settings.allowContentAccess = false
        view.settings.allowUniversalAccessFromFileURLs = false
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        view.webViewClient = object : WebViewClient() {}
        view.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grants only audio capture, and only while the app holds RECORD_AUDIO; a request
                // for audio plus video gets audio only, and a video-only request is denied.
                view.post {
                    val audio = request.resources.filter { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }.toTypedArray()
                    if (audio.isNotEmpty() && ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(audio)
                    } else {
                        request.deny()
                    }
                }
            }
        }
        view.addJavascriptInterface(Bridge(), "AndroidSip")
        view.loadUrl("file:///android_asset/sip-engine.html")
        return view
    }

    override suspend fun register(credentials: SipCredentials) {
        // Cleared first so a failed attempt leaves no stale true; onState sets it again when the
        // page reports "registered".
        registrationState = false
        val payload = JSONObject()
        // A null server or uri throws before anything is sent to the page.
        payload.put("wssServer", requireNotNull(credentials.wssServer))
        payload.put("uri", requireNotNull(credentials.uri))
        payload.put("authorizationUsername", credentials.authorizationUsername)
        payload.put("authorizationPassword", credentials.authorizationPassword)
        command("register", payload.toString())
    }

    override suspend fun call(target: String) = command("call", target)
    override fun answer() = launch("answer")
    override fun reject() = launch("reject")
    override fun disconnect() = launch("disconnect")
    override fun setMuted(muted: Boolean) = launch("mute", muted.toString())
    override fun setHeld(held: Boolean) = launch("hold", held.toString())
    override fun sendDtmf(digit: Char) = launch("dtmf", digit.toString())
    override fun transfer(target: String) = Unit

    private fun launch(action: String, argument: String? = null) {
        // runCatching discards timeouts and page failures, so these actions give callers no error
        // signal.
        scope.launch { runCatching { command(action, argument) } }
    }

    private suspend fun command(action: String, argument: String? = null) {
        // ready is never reset, so after the first "ready" this returns at once; otherwise it
        // throws after 20 seconds.
        withTimeout(20_000) { ready.await() }
        val id = UUID.randomUUID().toString()
        val completion = CompletableDeferred<Unit>()
        pending[id] = completion
        // Quoting makes JavaScript string literals, so setMuted(true) sends "true" as a string
        // after the quoted id.
        val arguments = listOfNotNull(JSONObject.quote(id), argument?.let(JSONObject::quote)).joinToString(",")
        withContext(Dispatchers.Main.immediate) {
            // evaluateJavascript must be called on the main thread.
            webView.evaluateJavascript("window.jointtechsSip.$action($arguments)", null)
        }
        try {
            // A failed result surfaces here as IllegalStateException carrying the page's message.
            withTimeout(30_000) { completion.await() }
        } finally {
            // Removing in finally drops the entry on timeout or cancellation, so a late onResult
            // for this id returns early.
            pending.remove(id)
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun onState(state: String, detail: String) {
            // Registration survives call states; any other state clears it.
            registrationState = state == "registered" || registrationState && state in setOf("dialing", "incoming", "active", "held", "idle")
            // Only the first "ready" completes the deferred; later ones just flow on to
            // CallCoordinator.
            if (state == "ready" && !ready.isCompleted) {
                ready.complete(Unit)
            }
            CallCoordinator.onSipState(state, detail)
        }

        @JavascriptInterface
        fun onResult(id: String, success: Boolean, message: String) {
            // Ids with no pending entry, such as already timed-out commands, are ignored.
            val completion = pending.remove(id) ?: return
            if (success) completion.complete(Unit) else completion.completeExceptionally(IllegalStateException(message))
        }
    }
}
