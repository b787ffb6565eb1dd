/*
 * Cancels a running FFmpeg job from the notification's Cancel action. The foreground service stops
 * first, then FFmpeg.cancel ends the running command with the cancel return code.
 */
package obdeno.baseffmpeg.process

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.arthenica.mobileffmpeg.FFmpeg

/**
 * Receives the notification's Cancel action.
 */
class NotificationCancelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        cancelProcess(context)
    }

    companion object {
        /** Stops the notification service and the running FFmpeg, which then reports a cancel. */
        fun cancelProcess(context: Context) {
            NotificationService.stopService(context)
            FFmpeg.cancel()
        }
    }
}
