/*
 * Runs a started, unbound foreground service that only keeps the process in the foreground behind
 * a microphone-type notification. Callers pair the companion's start and stop around a recording,
 * and the service holds no recording state itself.
 */
package eu.lanlaren.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import eu.lanlaren.app.R

/**
 * Foreground service (microphone type) with an ongoing notification while the note taker
 * records, so the capture goes on with the screen off or the app in the background.
 */
class RecordingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command. Creating a channel whose ID already exists does not
        // add a duplicate.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("Note taker")
            .setContentText("Recording…")
            .setOngoing(true)
            .build()
        // Must run promptly after startForegroundService or the system stops the app. The
        // microphone type also has to be declared for this service in the manifest.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        // The service is not restarted after its process is killed, since no recording would be
        // left to keep alive.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingService::class.java))
        }
    }
}
