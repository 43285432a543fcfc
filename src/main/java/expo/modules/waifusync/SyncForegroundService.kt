/*
 * Keeps one dataSync foreground notification alive while onStartCommand handles each incoming
 * intent. The first command of any kind promotes the service to the foreground. After that, UPDATE
 * only reposts the notification, other non-STOP actions promote again with new text, and STOP
 * removes the notification and ends the service. The foreground flag records whether promotion has
 * happened and is cleared on stop, on timeout or when promotion is refused.
 */
package expo.modules.waifusync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class SyncForegroundService : Service() {
  private var foreground = false

  override fun onBind(intent: Intent?): IBinder? = null

  // Called when the system's dataSync foreground-service time limit is reached:
  // drop the foreground state and stop the service.
  override fun onTimeout(startId: Int, fgsType: Int) {
    // fgsType is a bit mask, so only the dataSync bit is tested and timeouts for other types are
    // ignored.
    if ((fgsType and ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) == 0) return
    Log.w(TAG, "dataSync foreground service timed out; stopping")
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    foreground = false
    stopSelf(startId)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action
    // A STOP arriving before promotion still promotes first, with STOP_TITLE and empty text, and
    // is then torn down by the block below.
    if (!foreground) {
      val title =
        if (action == ACTION_STOP) STOP_TITLE else intent?.getStringExtra(EXTRA_TITLE)
          ?: ""
      val text = if (action == ACTION_STOP) "" else intent?.getStringExtra(EXTRA_TEXT)
        ?: ""
      // On refusal startForegroundSafely has already stopped this instance, so the flag stays
      // false and nothing else runs.
      if (!startForegroundSafely(startId, buildNotification(title, text))) {
        return START_NOT_STICKY
      }
      foreground = true
    } else if (action != ACTION_STOP) {
      val title = intent?.getStringExtra(EXTRA_TITLE) ?: ""
      val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
      val notification = buildNotification(title, text)
      // notify under NOTIFICATION_ID replaces the foreground notification in place, without
      // calling startForeground again.
      if (action == ACTION_UPDATE) {
        notificationManager().notify(NOTIFICATION_ID, notification)
      } else {
        if (!startForegroundSafely(startId, notification)) {
          return START_NOT_STICKY
        }
      }
    }
    if (action == ACTION_STOP) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      foreground = false
      stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  /**
   * Clears the flag and calls stopSelf itself on failure, so callers only need to return.
   */
  private fun startForegroundSafely(startId: Int, notification: Notification): Boolean {
    return try {
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      )
      true
    } catch (e: Exception) {
      Log.w(TAG, "startForeground refused; ending this instance", e)
      foreground = false
      stopSelf(startId)
      false
    }
  }

  private fun notificationManager(): NotificationManager =
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun buildNotification(title: String, text: String): Notification {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = notificationManager()
      // The channel is created once, named after the first title seen, or CHANNEL_ID when that
      // title is empty; later titles never rename it.
      if (manager.getNotificationChannel(CHANNEL_ID) == null) {
        val channel = NotificationChannel(
          CHANNEL_ID,
          title.ifEmpty { CHANNEL_ID },
          NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        manager.createNotificationChannel(channel)
      }
    }

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .build()
  }

  companion object {
    private const val TAG = "WaifuSyncService"
    private const val CHANNEL_ID = "waifu-sync"
    private const val NOTIFICATION_ID = 1001
    private const val STOP_TITLE = "Waifu Deck"

    const val ACTION_START = "expo.modules.waifusync.START"
    const val ACTION_UPDATE = "expo.modules.waifusync.UPDATE"
    const val ACTION_STOP = "expo.modules.waifusync.STOP"
    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
  }
}
