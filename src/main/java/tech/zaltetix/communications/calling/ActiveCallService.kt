/*
 * Runs as a foreground service that shows an ongoing call notification for as long as it runs.
 * Tapping the notification opens MainActivity, and its text is the "remote" extra from the start
 * intent, or a fallback when that extra is missing.
 */
package tech.zaltetix.communications.calling

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import tech.zaltetix.communications.MainActivity

class ActiveCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // FLAG_IMMUTABLE is required for pending intents on recent Android releases, and
        // FLAG_UPDATE_CURRENT refreshes an existing matching intent with request code 0.
        val activityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Posts to the "calls" channel, which must already exist for the notification to appear on
        // Android 8 and later.
        val notification = NotificationCompat.Builder(this, "calls")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("Jointtechs call")
            .setContentText(intent?.getStringExtra("remote") ?: "Call in progress")
            .setOngoing(true)
            .setContentIntent(activityPendingIntent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
        // Every start reuses id 4101, so a repeated start replaces the notification.
        // START_NOT_STICKY means the system will not recreate the service if it is killed.
        startForeground(4101, notification)
        return START_NOT_STICKY
    }
}
