/*
 * Sets up process-wide services once, when the app process starts. It tags Crashlytics with the
 * start phase and build version, creates two notification channels, and registers a self-managed
 * telecom phone account that points at the connection service. Each step runs in its own
 * runCatching, so one failure neither stops the next step nor crashes startup. Channel and telecom
 * failures go to reportStartupFailure with a phase label.
 */
package tech.zaltetix.communications

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import tech.zaltetix.communications.calling.JointtechsConnectionService

class JointtechsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching {
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("app_start_phase", "application_on_create")
                setCustomKey("build_version", BuildConfig.VERSION_NAME)
                log("Jointtechs application process started")
            }
        }
        runCatching {
            val notificationManager = getSystemService(NotificationManager::class.java)
            // Calls get high importance and messages get default importance. If the manager is
            // null, no channels are created and no failure is reported.
            notificationManager?.createNotificationChannels(
                listOf(
                    NotificationChannel(
                        "calls",
                        getString(R.string.call_channel),
                        NotificationManager.IMPORTANCE_HIGH,
                    ),
                    NotificationChannel(
                        "messages",
                        getString(R.string.message_channel),
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                ),
            )
        }.onFailure { error -> reportStartupFailure("notification_channels", error) }
        runCatching {
            val telecomManager = getSystemService(TelecomManager::class.java)
            if (telecomManager != null) {
                val handle = PhoneAccountHandle(
                    ComponentName(this, JointtechsConnectionService::class.java),
                    "jointtechs",
                )
                // CAPABILITY_SELF_MANAGED means the app provides its own call UI through the
                // connection service instead of the system dialer.
                val account = PhoneAccount.builder(handle, "Jointtechs")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build()
                telecomManager.registerPhoneAccount(account)
            }
        }.onFailure { error -> reportStartupFailure("telecom_registration", error) }
    }

    /**
     * Wrapped in runCatching so that an error inside Crashlytics itself cannot escape onCreate.
     */
    private fun reportStartupFailure(phase: String, error: Throwable) {
        runCatching {
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("startup_failure_phase", phase)
                recordException(error)
            }
        }
    }
}
