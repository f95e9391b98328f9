/*
 * Handles Firebase Cloud Messaging callbacks: a new token is uploaded through PortalRepository on
 * an IO coroutine, and each message is routed by its data payload. An incoming_call message has
 * CallCoordinator prepare registration on the main thread, then either hands the call to Telecom
 * or posts a missed-call notification if preparation fails or Telecom throws. Any other message
 * becomes a plain notification that opens MainActivity.
 */
package tech.zaltetix.communications.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.zaltetix.communications.MainActivity
import tech.zaltetix.communications.R
import tech.zaltetix.communications.calling.CallCoordinator
import tech.zaltetix.communications.calling.JointtechsConnectionService
import tech.zaltetix.communications.data.DeviceUpdate
import tech.zaltetix.communications.data.PortalRepository

class JointtechsMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The upload runs off the main thread so onNewToken returns at once, and runCatching keeps
        // any repository or network exception inside the coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                PortalRepository.get(this@JointtechsMessagingService)
                    .updateDevice(DeviceUpdate(fcmToken = token))
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Only a data type of incoming_call takes the call path; everything else,
        // notification-only messages included, goes to showMessage.
        if (message.data["type"] == "incoming_call") {
            prepareIncomingCall(message.data)
            return
        }
        showMessage(message)
    }

    private fun prepareIncomingCall(data: Map<String, String>) {
        // A missing extension becomes an empty string, while a missing callId stays null and is
        // passed on as null.
        val extension = data["extension"].orEmpty()
        val callId = data["callId"]
        CoroutineScope(Dispatchers.IO).launch {
            val prepared = runCatching {
                // Any exception from preparation or from PortalRepository.get makes prepared false
                // rather than ending the coroutine.
                withContext(Dispatchers.Main) {
                    CallCoordinator.prepareRegistration(
                        this@JointtechsMessagingService,
                        PortalRepository.get(this@JointtechsMessagingService),
                        extension,
                        callId,
                    )
                }
            }.isSuccess
            if (prepared) showIncomingCall(data) else showCallFailure(data)
        }
    }

    private fun showIncomingCall(data: Map<String, String>) {
        val telecom = getSystemService(TelecomManager::class.java)
        // Telecom delivers the call to JointtechsConnectionService through this handle, which
        // pairs that component with the account id string.
        val phoneAccount = PhoneAccountHandle(
            ComponentName(this, JointtechsConnectionService::class.java),
            "jointtechs",
        )
        // The caller number goes as a tel URI whose number is empty when missing, and the call id
        // rides along under a custom key.
        val extras = Bundle().apply {
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(PhoneAccount.SCHEME_TEL, data["callerNumber"].orEmpty(), null),
            )
            putString("jointtechs_call_id", data["callId"])
        }
        // If Telecom refuses the call, the missed-call notification is shown instead.
        runCatching { telecom.addNewIncomingCall(phoneAccount, extras) }.onFailure { showCallFailure(data) }
    }

    private fun showCallFailure(data: Map<String, String>) {
        // Both notification paths build equal intents with request code 0, so they share one
        // PendingIntent; a mutability flag such as FLAG_IMMUTABLE is required when targeting
        // Android 12 or later.
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(R.drawable.ic_jointtechs_mark)
            .setContentTitle("Missed Northwind call")
            .setContentText("Could not connect ${data["callerNumber"].orEmpty()}. Open the app to check registration.")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The notification id comes from the callId hash, so a repeat failure for the same call
        // replaces its notification; with no callId, every such failure uses 4103.
        getSystemService(NotificationManager::class.java).notify(data["callId"]?.hashCode() ?: 4103, notification)
    }

    private fun showMessage(message: RemoteMessage) {
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "messages")
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle(message.notification?.title ?: "Northwind")
            .setContentText(message.notification?.body ?: "New activity")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The notification is keyed by the message id hash, or by 4102 when there is none, which
        // differs from the call-failure fallback of 4103.
        getSystemService(NotificationManager::class.java)
            .notify(message.messageId?.hashCode() ?: 4102, notification)
    }
}
