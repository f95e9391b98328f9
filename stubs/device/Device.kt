// Stand-ins for what a phone gives and Robolectric lacks, set up for the tests and the device run:
// the key store (FakeAndroidKeyStore), an ANDROID_ID, Telecom that accepts the app's self-managed
// calls, push delivery, a media player that plays the downloaded audio for its length, the SIP
// page (SipPage), and the portal stand-in that the app is pointed at.
package stubs.device

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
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
        JointtechsConnectionService::class.java.getDeclaredField("activeConnection").apply { isAccessible = true }
            .set(null, null)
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

    fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** The call that Telecom holds, ringing or in progress, as JointtechsConnectionService tracks it. */
    fun connection(): JointtechsConnection? =
        JointtechsConnectionService::class.java.getDeclaredField("activeConnection").apply { isAccessible = true }
            .get(null) as JointtechsConnection?
}
