// Stand-ins for what a phone gives and Robolectric lacks, set up for the tests and the device run:
// the key store (FakeAndroidKeyStore), an ANDROID_ID, Telecom that accepts the app's self-managed
// calls, push delivery, a media player that plays the downloaded audio for its length, the SIP
// page (SipPage), and the portal stand-in that the app is pointed at.
package stubs.device

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.shadows.util.DataSource
import stubs.portal.PortalStub
import tech.zaltetix.communications.MainActivity
import tech.zaltetix.communications.calling.CallCoordinator
import tech.zaltetix.communications.calling.CallUiState
import tech.zaltetix.communications.calling.JointtechsConnection
import tech.zaltetix.communications.calling.JointtechsConnectionService
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.push.JointtechsMessagingService

object Device {
    lateinit var portal: PortalStub
    val context: Application get() = ApplicationProvider.getApplicationContext()

    /** Sets up the phone's stand-ins and starts a fresh portal stand-in that the app is pointed at. */
    fun start(): PortalStub {
        FakeAndroidKeyStore.install()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device-1")
        shadowOf(context.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
        // working data: the active network is validated
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) },
        )
        // a phone's earpiece and loudspeaker, for the call's audio route
        shadowOf(context.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        services.clear()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source)
            // 8 kHz mono 16-bit audio after a 44-byte header: 16 bytes a millisecond
            ShadowMediaPlayer.MediaInfo(((File(path as String).length() - 44) / 16).toInt(), 0)
        }
        SipPage.reset()
        portal = PortalStub.start(0)
        System.setProperty("portal.baseUrl", portal.url)
        newProcess()
        return portal
    }

    fun stop() {
        portal.stop()
        FakeAndroidKeyStore.keys.clear()
    }

    /** What a new process starts with: no repository, SIP engine, call or Telecom connection yet. */
    fun newProcess() {
        PortalRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CallCoordinator::class.java.getDeclaredField("webViewEngine").apply { isAccessible = true }.set(null, null)
        CallCoordinator::class.java.getDeclaredField("activeCallId").apply { isAccessible = true }.set(null, null)
        @Suppress("UNCHECKED_CAST")
        (CallCoordinator::class.java.getDeclaredField("mutableState").apply { isAccessible = true }
            .get(null) as kotlinx.coroutines.flow.MutableStateFlow<CallUiState>).value = CallUiState()
        activeConnection.set(null, null)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Ends the activity and the process, keeping stored data, and starts the app anew. */
    fun restart(scenario: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        scenario.close()
        newProcess()
        return launch()
    }

    /** Delivers a push with these data pairs; gcm.n.title and gcm.n.body make its notification part. */
    fun push(data: Map<String, String>) {
        val bundle = Bundle().apply {
            putString("google.message_id", "push-${System.nanoTime()}")
            data.forEach { (key, value) -> putString(key, value) }
            if (data.keys.any { it.startsWith("gcm.n.") }) putString("gcm.n.e", "1")
        }
        Robolectric.setupService(JointtechsMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    fun newToken(token: String) = Robolectric.setupService(JointtechsMessagingService::class.java).onNewToken(token)

    /** The posted notifications, once the services the app started or stopped have run or ended. */
    fun notifications(): List<Notification> {
        runServices()
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    private val services = mutableMapOf<String, ServiceController<*>>()

    /** Robolectric only records startService and stopService: this runs and ends those services as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val app = shadowOf(context)
        generateSequence { app.nextStartedService }.forEach {
            val name = it.component!!.className
            services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, it).create().startCommand(0, 1)
        }
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
    }

    /** The user answers Allow to the activity's last permission request. */
    fun allow(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(context).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    /** The call that Telecom holds, ringing or in progress, as JointtechsConnectionService tracks it. */
    fun connection(): JointtechsConnection? = activeConnection.get(null) as JointtechsConnection?

    private val activeConnection =
        JointtechsConnectionService::class.java.getDeclaredField("activeConnection").apply { isAccessible = true }
}
