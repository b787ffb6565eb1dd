/*
 * Runs a foreground service whose only job is to keep one progress notification alive while FFmpeg
 * work continues. All of its state sits in the companion and is shared by the whole process.
 * setupInitialState must run first, since it sets the lateinit context, the notification id and
 * the channel, and every other call except the no-argument stopService reads them. startService
 * brings the service up and onStartCommand posts the notification at 0 percent. updateProgress
 * replaces it under the same id, and completeProgress swaps it for a finished notification that
 * sends the pending intent when tapped.
 */
package obdeno.baseffmpeg.process

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps a running process in the foreground, showing its progress in a notification.
 */
class NotificationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Going foreground here meets the rule that a service started with startForegroundService
        // must call startForeground promptly; the channel name doubles as the first title.
        startForeground(notificationId, buildProgressNotification(0, channelName, ""))
        // A service the system kills is not restarted, so it is never recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    companion object {
        private lateinit var context: Context
        private var notificationId = 0
        private var channelName = ""
        private var pendingIntent: PendingIntent? = null

        fun setupInitialState(context: Context, notificationId: Int, channelName: String) {
            this.context = context
            this.notificationId = notificationId
            this.channelName = channelName
            // The channel's id and its visible name are both channelName; creating a channel with
            // an existing id does not fail, so repeated setup is fine.
            notificationManager().createNotificationChannel(
                NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_LOW)
            )
        }

        /** The intent that the completed notification's tap sends. */
        fun setPendingIntent(pendingIntent: PendingIntent) {
            this.pendingIntent = pendingIntent
        }

        fun startService() {
            context.startForegroundService(Intent(context, NotificationService::class.java))
        }

        fun updateProgress(percent: Int, title: String, text: String) {
            notificationManager().notify(notificationId, buildProgressNotification(percent, title, text))
        }

        fun completeProgress(title: String, text: String) {
            // It uses the same id as the progress notification and so replaces it: no progress
            // bar, no Cancel action, not ongoing, and removed once tapped.
            notificationManager().notify(
                notificationId,
                builder(title, text).setContentIntent(pendingIntent).setAutoCancel(true).build()
            )
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, NotificationService::class.java))
        }

        fun stopService() {
            // Skips the stop when setupInitialState never ran, because reading context would then
            // throw.
            if (::context.isInitialized) stopService(context)
        }

        private fun notificationManager() = context.getSystemService(NotificationManager::class.java)

        private fun builder(title: String, text: String) = Notification.Builder(context, channelName)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)

        private fun buildProgressNotification(percent: Int, title: String, text: String): Notification {
            // The same request code and intent give the same PendingIntent on every update, so
            // each notification's Cancel reaches NotificationCancelReceiver.
            val cancelIntent = PendingIntent.getBroadcast(
                context, 0, Intent(context, NotificationCancelReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            return builder(title, text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Cancel", cancelIntent).build())
                .build()
        }
    }
}
