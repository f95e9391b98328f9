// Stand-in for the SIP engine page and the PBX behind it, used by the tests and the device run:
// under Robolectric no page runs, so this WebView shadow answers the app's AndroidSip bridge as
// src/main/assets/sip-engine.html would. Registered in robolectric.properties.
package stubs.device

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * "ready" at load; each window.jointtechsSip command is logged in [commands] and gets a result,
 * with the state the PBX would report first (registered, dialing, active, held, idle).
 */
@Implements(WebView::class)
class SipPage : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (url.endsWith("sip-engine.html")) {
            page = this
            report("ready")
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val match = Regex("""window\.jointtechsSip\.(\w+)\((.*)\)""").matchEntire(script) ?: return
        val action = match.groupValues[1]
        val arguments = JSONArray("[${match.groupValues[2]}]")
        val argument = if (arguments.length() > 1) arguments.getString(1) else null
        commands += listOfNotNull(action, argument).joinToString(" ")
        val failure = if (action == "register" && registrationFails) "Registration refused by the PBX" else null
        when (action) {
            "register" -> report(if (failure == null) "registered" else "registration_failed", failure.orEmpty())
            "call" -> report("dialing")
            "answer" -> report("active")
            "hold" -> report(if (argument == "true") "held" else "active")
            "reject", "disconnect" -> report("idle")
        }
        bridge("onResult", arguments.getString(0), failure == null, failure.orEmpty())
    }

    private fun bridge(method: String, vararg values: Any) {
        val bridge = getJavascriptInterface("AndroidSip") ?: return
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *values)
    }

    companion object {
        /** The commands the page received, as "action argument". */
        val commands = mutableListOf<String>()

        /** When true, the PBX refuses every registration. */
        var registrationFails = false
        private var page: SipPage? = null

        /** The page reports a state, as when the far end answers ("active") or hangs up ("idle"). */
        fun report(state: String, detail: String = "") {
            page?.bridge("onState", state, detail)
        }

        fun reset() {
            commands.clear()
            registrationFails = false
            page = null
        }
    }
}
