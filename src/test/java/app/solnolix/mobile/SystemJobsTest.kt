/*
 * Tests the system jobs the module reaches through Js: the foreground sync notification and its
 * service, battery optimization state and screens, the modal's status bar icons, keyboard height
 * events, and the installed version with unknown-sources settings. Robolectric only records the
 * intents the module starts, so deliver feeds them to a service controller with increasing start
 * ids. Settings screens are added step by step to show which one opens.
 */
package app.solnolix.mobile

import android.app.Dialog
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.WindowInsetsControllerCompat
import com.bumptech.glide.Glide
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.views.modal.ReactModalHostView
import expo.modules.waifusync.SyncForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** Jobs 4 to 8: notification, battery, modal status bar, keyboard height, installed version. */
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun tearDown() = Glide.tearDown()

  private fun deliver(service: ServiceController<SyncForegroundService>, startId: Int) =
    service.withIntent(Android.nextStartedService()!!).startCommand(0, startId)

  @Test
  fun startUpdateAndStopDriveTheForegroundNotification() {
    Js.await("start", "Syncing", "Starting")
    val service = Robolectric.buildService(SyncForegroundService::class.java).create()
    // The module only starts the service; the notification appears once the intent is delivered.
    deliver(service, 1)
    assertEquals(listOf<Pair<CharSequence?, CharSequence?>>("Syncing" to "Starting"), Android.notifications())
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().foregroundServiceType)
    Js.await("update", "Syncing", "2 of 5")
    deliver(service, 2)
    assertEquals(listOf<Pair<CharSequence?, CharSequence?>>("Syncing" to "2 of 5"), Android.notifications())
    Js.await("stop")
    deliver(service, 3)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // The service stops itself under the STOP command's own start id, 3.
    assertEquals(3, shadowOf(service.get()).stopSelfId)
    assertTrue(Android.notifications().isEmpty())
  }

  @Test
  fun serviceStopsFirstCommandsRefusalsAndTimeouts() {
    fun command(action: String, title: String = "Syncing", text: String = "files") =
      Intent(app, SyncForegroundService::class.java).setAction(action).putExtra("title", title).putExtra("text", text)

    // A first STOP still reaches the foreground, under the app's title, before it stops.
    val manager = app.getSystemService(NotificationManager::class.java)!!
    val stopped = Robolectric.buildService(SyncForegroundService::class.java).create()
    stopped.withIntent(command(SyncForegroundService.ACTION_STOP)).startCommand(0, 1)
    // Leaving the foreground right after entering it meets the start requirement without keeping a
    // notification.
    assertTrue(shadowOf(stopped.get()).isForegroundStopped)
    assertTrue(shadowOf(stopped.get()).isStoppedBySelf)
    assertTrue(Android.notifications().isEmpty())

    // A refused startForeground ends that start id; the next command tries again.
    val refused = Robolectric.buildService(SyncForegroundService::class.java).create()
    // Makes startForeground throw as Android does when a background start is refused.
    shadowOf(refused.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
    assertEquals(Service.START_NOT_STICKY, refused.get().onStartCommand(command(SyncForegroundService.ACTION_START), 0, 4))
    // The refusal stops only its own start id, 4, and the command returns START_NOT_STICKY.
    assertEquals(4, shadowOf(refused.get()).stopSelfId)
    shadowOf(refused.get()).setThrowInStartForeground(null)
    refused.withIntent(command(SyncForegroundService.ACTION_START, text = "again")).startCommand(0, 5)
    // The retried start id 5 goes foreground with the new text.
    assertEquals("again", shadowOf(shadowOf(refused.get()).lastForegroundNotification).contentText)

    // The channel keeps the first title, the STOP's, as its name.
    assertEquals("Waifu Deck", manager.notificationChannels.single().name)

    // Only a dataSync timeout stops the service.
    refused.get().onTimeout(6, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    // A media playback timeout changes nothing: still foreground, stop id still 4.
    assertFalse(shadowOf(refused.get()).isForegroundStopped)
    assertEquals(4, shadowOf(refused.get()).stopSelfId)
    refused.get().onTimeout(6, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    assertTrue(shadowOf(refused.get()).isForegroundStopped)
    // The dataSync timeout leaves the foreground and stops with the timed-out id, 6.
    assertEquals(6, shadowOf(refused.get()).stopSelfId)
  }

  @Test
  fun batteryOptimizationsAreReportedAndTheFirstResolvingScreenOpens() {
    assertEquals(false, Js.call("isBatteryOptimizationIgnored"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    // The result follows PowerManager's record for this package.
    assertEquals(true, Js.call("isBatteryOptimizationIgnored"))

    Js.await("requestIgnoreBatteryOptimizations")
    // With no matching screen, the call still resolves and nothing is started.
    assertNull(Android.nextStartedActivity())
    // Without an activity, the screen opens in a new task; the general screen takes no package URI.
    Android.addSettingsScreen("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", packageUri = false)
    Js.await("requestIgnoreBatteryOptimizations")
    val general = Android.nextStartedActivity()!!
    assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", general.action)
    assertNull(general.data)
    assertTrue(general.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    Robolectric.buildActivity(MainActivity::class.java).setup()
    Android.addSettingsScreen("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", packageUri = true)
    // With both screens present, the package-scoped request screen is chosen over the general one.
    Js.await("requestIgnoreBatteryOptimizations")
    val request = Android.nextStartedActivity()!!
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.action)
    assertEquals(Uri.parse("package:app.solnolix.mobile"), request.data)
  }

  @Test
  fun modalStatusBarIconsFollowTheRequestedStyle() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val modal = ReactModalHostView(activity)
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(modal)
    // The dialog exists only after showOrUpdate, which the module needs to change its window.
    modal.showOrUpdate()
    val dialog: Dialog = modal.dialog!!
    fun lightStatusBar() = WindowInsetsControllerCompat(dialog.window!!, dialog.window!!.decorView).isAppearanceLightStatusBars
    Js.call("setModalStatusBarStyle", false)
    // The style change runs on the main looper, so it is idled before checking.
    shadowOf(Looper.getMainLooper()).idle()
    // false asks for dark icons, which is a light status bar appearance.
    assertTrue(lightStatusBar())
    Js.call("setModalStatusBarStyle", true)
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(lightStatusBar())
  }

  @Test
  fun keyboardHeightEventsWhileObserved() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val decor = activity.window.decorView
    val events = mutableListOf<Map<String, Any?>?>()
    val listener: (Map<String, Any?>?) -> Unit = { events += it }
    fun keyboard(bottom: Int, visible: Boolean) {
      val insets =
        WindowInsets.Builder()
          .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom))
          .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 120))
          .setVisible(WindowInsets.Type.ime(), visible)
          .build()
      // The insets are placed where the decor's root insets read them, then a global layout makes
      // the module measure again.
      ReflectionHelpers.setField(decor.parent, "mLastWindowInsets", insets)
      decor.viewTreeObserver.dispatchOnGlobalLayout()
    }

    Js.appContext.addListener("WaifuSyncService", "onImeHeightChange", listener)
    // Adding the listener alone sends no event.
    assertTrue(events.isEmpty())
    keyboard(1000, visible = true)
    // The same height sent twice yields one event.
    keyboard(1000, visible = true)
    // The height is the keyboard minus the system bars: 1000 - 120 = 880 px, reported in dp.
    assertEquals(listOf(mapOf("height" to PixelUtil.toDIPFromPixel(880f).toDouble(), "visible" to true)), events)
    keyboard(0, visible = false)
    assertEquals(mapOf("height" to 0.0, "visible" to false), events.last())
    Js.appContext.removeListener("WaifuSyncService", "onImeHeightChange", listener)
    // Removal is idled through the main looper before the next change.
    shadowOf(Looper.getMainLooper()).idle()
    keyboard(1000, visible = true)
    // After removal, a keyboard change adds no event, so the list stays at the two from before.
    assertEquals(2, events.size)
  }

  @Test
  fun installedVersionAndUnknownSources() {
    // Values come from the test build's package info.
    assertEquals(mapOf("versionCode" to 1, "versionName" to "1.0.0", "isDebuggable" to false), Js.call("getInstalledAppVersion"))
    assertEquals(false, Js.call("canRequestPackageInstalls"))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, Js.call("canRequestPackageInstalls"))

    Robolectric.buildActivity(MainActivity::class.java).setup()
    Js.await("openUnknownAppSourcesSettings")
    // Without a settings screen, nothing opens.
    assertNull(Android.nextStartedActivity())
    Android.addSettingsScreen("android.settings.SECURITY_SETTINGS", packageUri = false)
    Js.await("openUnknownAppSourcesSettings")
    // The security screen opens with no package URI.
    assertNull(Android.nextStartedActivity()!!.data)
    Android.addSettingsScreen("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri = true)
    // Once both screens exist, the per-app screen with a package URI is preferred.
    Js.await("openUnknownAppSourcesSettings")
    val intent = Android.nextStartedActivity()!!
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.action)
    assertEquals(Uri.parse("package:app.solnolix.mobile"), intent.data)
  }
}
