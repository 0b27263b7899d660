/*
 * Runs a foreground service that shows an ongoing notification with the title and text from its
 * start intent. When the app's task is removed, it sends a GET request to the stored close URL
 * before stopping itself. The URL is kept in the companion rather than the intent, so it can be
 * set at any time and every instance reads the latest value.
 */
package expo.modules.palacenative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class PalaceKeepAliveService : Service() {
  companion object {
    private const val CHANNEL_ID = "palace-keep-alive"
    private const val NOTIFICATION_ID = 1

    /**
     * Volatile because the module writes it from its calling thread while onTaskRemoved reads it
     * on another.
     */
    @Volatile private var closeUrl: String? = null

    fun setCloseUrl(url: String) {
      closeUrl = url
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Creating a channel whose id already exists does not make a second one, so repeating this on
    // every start is harmless.
    getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Connection", NotificationManager.IMPORTANCE_LOW)
    )
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setContentTitle(intent?.getStringExtra("title"))
      .setContentText(intent?.getStringExtra("text"))
      .setSmallIcon(applicationInfo.icon)
      .setOngoing(true)
      .build()
    startForeground(NOTIFICATION_ID, notification)
    // The system will not recreate the service after killing it.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // With no URL set, the service stops at once and makes no request.
    val url = closeUrl ?: return stopSelf()
    // The request runs off the main thread. Any failure is swallowed, so stopSelf still runs on
    // this thread once the request ends or fails.
    thread(name = "palace-close-url") {
      try {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Reading responseCode is what actually sends the request and waits for the reply.
        connection.responseCode
        connection.disconnect()
      } catch (_: Exception) {}
      stopSelf()
    }
  }
}
