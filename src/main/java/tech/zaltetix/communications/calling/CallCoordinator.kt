/*
 * Runs one data-mode call at a time. It registers a WebView-backed SIP engine, places the call
 * through Telecom with a foreground service, and publishes UI state as a StateFlow that both the
 * controls and SIP callbacks update. start or prepareRegistration must run first, because they
 * store the repository and application context that reporting, service stopping and audio routing
 * read later. SIP state strings arrive through onSipState, which sets the status, applies the
 * audio route and posts call events. Event posts and delayed re-routing run on an IO scope with a
 * supervisor job, so one failing coroutine does not cancel the rest.
 */
package tech.zaltetix.communications.calling

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.webkit.WebView

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import tech.zaltetix.communications.data.NetworkHealth
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.StartCallResponse

object CallCoordinator {
    private val mutableState = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = mutableState.asStateFlow()
    private val events = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Created by webView; sip delegates to it once it exists.
     */
    private var webViewEngine: WebViewSipEngine? = null
    @Volatile private var repository: PortalRepository? = null
    @Volatile private var serviceContext: Context? = null
    /**
     * Call that report posts events for; cleared after an "ended" or "failed" report, so later
     * reports for that call are dropped.
     */
    @Volatile private var activeCallId: String? = null
    /**
     * Pending re-route loop from applyAudioRoute.
     */
    @Volatile private var routeJob: Job? = null

    /**
     * Until webView has created the engine, each read returns a new UnconfiguredSipEngine.
     */
    val sip: SipEngine
        get() = webViewEngine ?: UnconfiguredSipEngine()

    /**
     * Synchronized so concurrent callers share one engine and one WebView.
     */
    @Synchronized
    fun webView(context: Context): WebView =
        (webViewEngine ?: WebViewSipEngine(context).also { webViewEngine = it }).webView

    /**
     * Registration states are ignored while idle, so a "registered" event with no call in progress
     * leaves the UI idle. "idle" tears the call down; any other state is stored, and the states
     * "registration_failed" and "disconnected" remain visible to awaitRegistration.
     */
    fun onSipState(state: String, detail: String) {
        val normalized = state.lowercase()
        val registrationState = normalized in setOf("ready", "registered", "registration_failed", "unregistered", "disconnected")
        if (registrationState && mutableState.value.status == "idle") {
            return
        }
        if (normalized == "idle") {
            report("ended", detail)
            serviceContext?.let { it.stopService(Intent(it, ActiveCallService::class.java)) }
            mutableState.value = CallUiState()
            resetAudioRoute()
        } else {
            mutableState.value = mutableState.value.copy(status = normalized, detail = detail)
            // Reapplies the speaker choice already held in state when the call connects.
            if (normalized == "active") {
                JointtechsConnectionService.markActive()
                applyAudioRoute(mutableState.value.speaker)
                report("active", detail)
            }
            if (normalized in setOf("registration_failed", "disconnected")) report("failed", detail)
        }
    }

    /**
     * Latency is not measured: 150 for a validated network, otherwise 9999. sipRegistered
     * is true only while SIP is registered and the network is validated.
     */
    fun networkHealth(context: Context): NetworkHealth {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // No active network gives null capabilities, which counts as not validated.
        val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        return NetworkHealth(
            sipRegistered = sip.registered && validated,
            rttMs = if (validated) 150 else 9999,
        )
    }

    /**
     * Registers without placing a call; with a null callId, report later posts nothing. Suspends
     * until registered, or throws from awaitRegistration.
     */
    suspend fun prepareRegistration(context: Context, portalRepository: PortalRepository, extension: String, callId: String? = null) {
        repository = portalRepository
        serviceContext = context.applicationContext
        activeCallId = callId
        val credentials = portalRepository.prepareCall(extension, callId)
        webView(context)
        sip.register(credentials.sip)
        awaitRegistration()
    }

    suspend fun start(context: Context, portalRepository: PortalRepository, response: StartCallResponse) {
        repository = portalRepository
        serviceContext = context.applicationContext
        activeCallId = response.call.id
        // Any other mode resets state and clears the id, so no events are reported for that call.
        if (response.selectedMode != "data") {
            mutableState.value = CallUiState()
            activeCallId = null
            return
        }
        mutableState.value = CallUiState("connecting", "Connecting securely", response.call.destination)
        // A missing sip or target throws to the caller while status is still "connecting".
        val credentials = requireNotNull(response.sip) { "SIP credentials were not returned" }
        webView(context)
        sip.register(credentials)
        // sip.call only runs after registration succeeds, since awaitRegistration throws
        // otherwise.
        awaitRegistration()
        sip.call(requireNotNull(response.target))

        ContextCompat.startForegroundService(
            context,
            Intent(context, ActiveCallService::class.java).putExtra("remote", response.call.destination),
        )
        val telecom = context.getSystemService(TelecomManager::class.java)
        // Routes the outgoing call through JointtechsConnectionService; the extras carry the
        // portal call id and mode.
        val account = PhoneAccountHandle(ComponentName(context, JointtechsConnectionService::class.java), "jointtechs")
        telecom.placeCall(
            Uri.fromParts(PhoneAccount.SCHEME_TEL, response.call.destination, null),
            Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                putString("jointtechs_call_id", response.call.id)
                putString("jointtechs_mode", response.selectedMode)
            },
        )
        // Calls start on the earpiece route.
        applyAudioRoute(false)
    }

    fun mute() {
        // Each control toggles the value in state and pushes it to the engine before storing it.
        val muted = !mutableState.value.muted
        sip.setMuted(muted)
        mutableState.value = mutableState.value.copy(muted = muted)
    }

    fun hold() {
        val held = !mutableState.value.held
        sip.setHeld(held)
        mutableState.value = mutableState.value.copy(held = held)
    }

    fun speaker() {
        val enabled = !mutableState.value.speaker
        // State is stored before routing, so the check in applyAudioRoute can later set speaker
        // back to false.
        mutableState.value = mutableState.value.copy(speaker = enabled)
        applyAudioRoute(enabled)
    }

    fun dtmf(digit: Char) = sip.sendDtmf(digit)

    fun end() {
        sip.disconnect()
        // Reporting "ended" clears activeCallId, so a following idle from onSipState posts no
        // second event.
        report("ended", "Ended by user")
        serviceContext?.let { it.stopService(Intent(it, ActiveCallService::class.java)) }
        mutableState.value = CallUiState()
        resetAudioRoute()
    }

    fun fail(detail: String) {
        // Reports before disconnecting while the id is still set; runCatching lets cleanup
        // continue if disconnect throws.
        report("failed", detail)
        runCatching { sip.disconnect() }
        serviceContext?.let { it.stopService(Intent(it, ActiveCallService::class.java)) }
        mutableState.value = CallUiState()
        resetAudioRoute()
    }

    /**
     * Polls every 100 ms for up to 25 s. A failure status throws at once with its detail; a
     * timeout makes withTimeoutOrNull return null, null == true is false, and check throws.
     */
    private suspend fun awaitRegistration() {
        val registered = withTimeoutOrNull(25_000) {
            while (!sip.registered) {
                val current = mutableState.value.status
                if (current == "registration_failed" || current == "unregistered" || current == "disconnected") {
                    error(mutableState.value.detail.ifBlank { "SIP registration failed" })
                }
                delay(100)
            }
            true
        } == true
        check(registered) { "Secure calling could not register with the PBX. Try Callback or contact your administrator." }
    }

    private fun report(status: String, detail: String) {
        // Silently does nothing before start or prepareRegistration has set an id and repository.
        val id = activeCallId ?: return
        val repo = repository ?: return
        // Fire-and-forget post; errors are swallowed.
        events.launch { runCatching { repo.callEvent(id, status, detail) } }
        if (status == "ended" || status == "failed") activeCallId = null
    }

    private fun applyAudioRoute(speaker: Boolean) {
        JointtechsConnectionService.setSpeakerEnabled(speaker)
        configureCallAudio(speaker)
        // Re-apply the route a few times, then report if the speaker still isn't active. A newer
        // route or the reset cancels this.
        routeJob?.cancel()
        routeJob = events.launch {
            repeat(3) {
                delay(250)
                JointtechsConnectionService.setSpeakerEnabled(speaker)
                configureCallAudio(speaker)
            }
            // After three 250 ms retries, about 750 ms, a requested speaker that is still not
            // active turns the toggle back off with an explanation.
            if (speaker && !speakerRouteIsActive()) {
                mutableState.value = mutableState.value.copy(
                    detail = "Speaker could not be enabled on this device",
                    speaker = false,
                )
            }
        }
    }

    /**
     * Returns whether the route was applied; false without a stored context. On Android S and
     * newer it picks the first built-in speaker among the communication devices and returns false
     * if there is none. Older versions set the speakerphone flag and read it back.
     */
    private fun configureCallAudio(speaker: Boolean): Boolean {
        val manager = serviceContext?.getSystemService(AudioManager::class.java) ?: return false
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!speaker) {
                manager.clearCommunicationDevice()
                true
            } else {
                val speakerDevice = manager.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                speakerDevice?.let(manager::setCommunicationDevice) == true
            }
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = speaker
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn == speaker
        }
    }

    /**
     * Checks the route that is actually active, not the one requested.
     */
    private fun speakerRouteIsActive(): Boolean {
        val manager = serviceContext?.getSystemService(AudioManager::class.java) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn
        }
    }

    private fun resetAudioRoute() {
        // Cancelled first so a pending retry cannot re-enable the speaker after the reset.
        routeJob?.cancel()
        val manager = serviceContext?.getSystemService(AudioManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = false
        }
        // Returns audio to normal mode after leaving communication mode.
        manager.mode = AudioManager.MODE_NORMAL
    }
}
