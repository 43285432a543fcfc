/*
 * Drives the app inside Robolectric from a plain-text script of steps and prints what the JS side
 * would see. start() launches a local FolderServer, installs the settings screens, sets up
 * MainActivity, then reads the call file line by line. Each line has its placeholders substituted
 * and is dispatched on its first word. After every step, runAndroid idles the main looper, reports
 * settled promises, prints started activities, delivers started service intents to a single
 * SyncForegroundService controller, and prints modal status bar changes. The fields hold the state
 * these helpers share, and a final waitForPromises reports whatever is still open.
 */
package app.solnolix.mobile.start

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.WindowInsetsControllerCompat
import app.solnolix.mobile.MainActivity
import app.solnolix.mobile.MainApplication
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.facebook.react.views.modal.ReactModalHostView
import expo.modules.ExpoReactHost
import expo.modules.kotlin.exception.CodedException
import expo.modules.waifusync.SyncForegroundService
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * The start: Android starts the app (MainApplication, then MainActivity created and resumed), then
 * this plays the JS side from the call file named by -Dcalls (see the README). Run as
 * `mvn test -Dtest=StartCommand -Dcalls=FILE`; the test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class StartCommand {
  /**
   * Cast to MainApplication so start() can reach reactHost and its AppContext.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * AsyncFunction calls awaiting their result, each with its function name; runAndroid removes and
   * reports an entry once its future is done.
   */
  private val pending = mutableListOf<Pair<String, CompletableFuture<*>>>()
  /**
   * Keyed by event name, so a second "listen" reuses the existing listener and "unlisten" can pass
   * the very same lambda instance back to removeListener.
   */
  private val listeners = mutableMapOf<String, (Map<String, Any?>?) -> Unit>()
  /**
   * At most one service controller exists at a time; deliver creates it lazily and sayIfStopped
   * clears it, so the next intent builds a fresh one.
   */
  private var service: ServiceController<SyncForegroundService>? = null
  /**
   * Incremented for each delivered intent; "timeout" passes the latest value to onTimeout.
   */
  private var startId = 0
  private var modal: ReactModalHostView? = null
  /**
   * The last icon shade reported for the modal, so only changes are printed.
   */
  private var modalIcons: String? = null

  @Test
  fun start() {
    // Fails at once when -Dcalls is missing rather than running an empty script.
    val calls = File(System.getProperty("calls") ?: error("name the call file with -Dcalls=FILE"))
    // Relative image paths and the HTTP server both resolve against the call file's folder.
    val folder = calls.absoluteFile.parentFile
    val server = MockWebServer()
    server.dispatcher = FolderServer(folder)
    server.start()
    // Installed before the activity starts so that resolving settings intents during the run finds
    // these screens.
    installSettingsScreens()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val appContext = (app.reactHost as ExpoReactHost).appContext
    // The server URL loses its trailing slash, so "$SERVER/a.bin" gets exactly one slash before
    // the file name.
    val places =
      mapOf(
        "\$CACHE" to Uri.fromFile(app.cacheDir).toString(),
        "\$FILES" to Uri.fromFile(app.filesDir).toString(),
        "\$SERVER" to server.url("/").toString().trimEnd('/'),
      )
    for (raw in calls.readLines()) {
      // Placeholders are replaced across the whole line, JSON arguments included, before blank and
      // comment lines are skipped.
      val line = places.entries.fold(raw.trim()) { text, (name, value) -> text.replace(name, value) }
      if (line.isEmpty() || line.startsWith("#")) continue
      // A limit of 3 keeps the JSON arguments whole even when they contain spaces: `call start
      // ["A", "B"]` splits into "call", "start" and `["A", "B"]`.
      val words = line.split(Regex("\\s+"), limit = 3)
      when (words[0]) {
        "call" -> {
          // Without a third word, the function is called with no arguments.
          val args = if (words.size > 2) fromJson(JSONArray(words[2])) as List<*> else emptyList<Any?>()
          try {
            // A CompletableFuture means an AsyncFunction whose result is reported later by
            // runAndroid; any other value comes from a plain Function and is printed right away.
            when (val result = appContext.call("WaifuSyncService", words[1], args)) {
              is CompletableFuture<*> -> pending += words[1] to result
              else -> say("${words[1]} returned ${json(result)}")
            }
          } catch (error: Throwable) {
            // A synchronous throw is reported in the same form as a rejected promise.
            sayRejected(words[1], error)
          }
        }
        "listen" ->
          listeners.getOrPut(words[1]) {
            val listener: (Map<String, Any?>?) -> Unit = { body -> say("event ${words[1]} ${json(body)}") }
            // Registered only when no listener exists yet for this event, because getOrPut runs
            // this block only then.
            appContext.addListener("WaifuSyncService", words[1], listener)
            listener
          }
        "unlisten" -> listeners.remove(words[1])?.let { appContext.removeListener("WaifuSyncService", words[1], it) }
        "wait" -> waitForPromises()
        "back" -> {
          // The printed outcome is chosen in this order: task moved back, then activity finishing,
          // otherwise it stays.
          activity.onBackPressed()
          say(
            when {
              shadowOf(activity).isTaskMovedToBack -> "back: task moved to the back"
              activity.isFinishing -> "back: activity finishing"
              else -> "back: activity stays"
            },
          )
        }
        "modal" ->
          modal =
            ReactModalHostView(activity).also {
              // The modal view is attached to the activity's content before showOrUpdate, as it
              // would be in the view tree.
              activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(it)
              it.showOrUpdate()
            }
        "keyboard" -> showKeyboard(activity.window.decorView, words[1].toInt())
        "image" -> {
          // A file: URI is used as an absolute path; anything else is taken relative to the call
          // file's folder.
          val file = if (words[1].startsWith("file:")) File(Uri.parse(words[1]).path!!) else File(folder, words[1])
          val strategy =
            when (words[2]) {
              "centerInside" -> DownsampleStrategy.CENTER_INSIDE
              "fitCenter" -> DownsampleStrategy.FIT_CENTER
              else -> error("unknown downsample strategy: ${words[2]}")
            }
          // Example: `image pic.png centerInside` prints "image pic.png: not in the disk cache"
          // when the result was not written to the disk cache.
          say("image ${words[1]}: ${if (loadImage(file, strategy)) "in" else "not in"} the disk cache")
        }
        "timeout" -> {
          // A timeout needs a started service; one that has stopped has already been cleared from
          // the field.
          val controller = service ?: error("timeout: no service is running")
          // Only a dataSync timeout is sent, with the id of the last delivered start.
          controller.get().onTimeout(startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
          sayIfStopped(controller)
        }
        else -> error("unknown step: $line")
      }
      // Runs after every step so that events, activity starts and service intents appear in the
      // output right after the step that caused them.
      runAndroid()
    }
    // Reports promises started by the final steps before the host is destroyed and the server shut
    // down.
    waitForPromises()
    (app.reactHost as ExpoReactHost).destroy()
    server.shutdown()
  }

  /** Waits, at most 30 s, until every pending promise has settled, running the main looper meanwhile. */
  private fun waitForPromises() {
    // The loop ends once no promise is pending or after 30 s, whichever comes first.
    val deadline = System.currentTimeMillis() + 30_000
    while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) {
      runAndroid()
      Thread.sleep(10)
    }
    // One more pass catches work that became ready during the last sleep.
    runAndroid()
    // Whatever is left is printed once and dropped, so a later wait does not report it again.
    pending.forEach { (name, _) -> say("$name still pending") }
    pending.clear()
  }

  /** Does Android's part: runs the main looper, shows started activities, delivers service intents. */
  private fun runAndroid() {
    // Runs the tasks posted to the main looper, which is where promises are settled and events
    // dispatched here.
    shadowOf(Looper.getMainLooper()).idle()
    // Settled entries are taken out before they are reported; entries still running stay in their
    // original order.
    val settled = pending.filter { it.second.isDone }
    pending.removeAll(settled)
    for ((name, future) in settled) {
      try {
        say("$name resolved ${json(future.get())}")
      } catch (e: ExecutionException) {
        // get() wraps a rejection in ExecutionException; its cause carries the CodedException and
        // its code.
        sayRejected(name, e.cause)
      }
    }
    val shadowApp = shadowOf(app)
    while (true) {
      // Each recorded intent is taken off the queue, so every start is printed exactly once.
      val intent = shadowApp.nextStartedActivity ?: break
      say("activity ${intent.action} ${intent.data} ${intent.type}")
    }
    while (true) {
      val intent = shadowApp.nextStartedService ?: break
      deliver(intent)
    }
    // Without a modal whose dialog is showing, there are no status bar icons to report.
    val dialogWindow = modal?.dialog?.takeIf { it.isShowing }?.window ?: return
    // A light status bar appearance means dark icons, so true maps to "dark".
    val icons = if (WindowInsetsControllerCompat(dialogWindow, dialogWindow.decorView).isAppearanceLightStatusBars) "dark" else "light"
    if (icons != modalIcons) say("modal status bar: $icons icons")
    modalIcons = icons
  }

  private fun deliver(intent: Intent) {
    // Reuses the running service, or builds and creates one on the first intent after a stop.
    val controller = service ?: Robolectric.buildService(SyncForegroundService::class.java).create().also { service = it }
    // Each delivery gets the next start id, as Android would give a running service.
    controller.withIntent(intent).startCommand(0, ++startId)
    // After the service has stopped itself, there is no foreground notification left to print.
    if (sayIfStopped(controller)) return
    // The most recently posted notification is the one this command produced or updated.
    val shown = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last())
    say("notification ${shown.contentTitle} | ${shown.contentText}")
  }

  private fun sayIfStopped(controller: ServiceController<SyncForegroundService>): Boolean {
    // Only a stopSelf leads to the destroy and clearing below; a running service is kept.
    if (!shadowOf(controller.get()).isStoppedBySelf) return false
    say("service stopped")
    controller.destroy()
    service = null
    return true
  }

  /** The device's keyboard: Android gives the decor view the window's new insets, then lays it out. */
  private fun showKeyboard(decor: View, imeBottom: Int) {
    // The keyboard's bottom inset comes from the step; the navigation bar adds NAVIGATION_BAR_PX
    // underneath.
    val insets =
      WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeBottom))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, NAVIGATION_BAR_PX))
        .setVisible(WindowInsets.Type.ime(), imeBottom > 0)
        .build()
    // The window's root (ViewRootImpl) keeps its last insets, which the decor's root insets read.
    ReflectionHelpers.setField(decor.parent, "mLastWindowInsets", insets)
    // Dispatching the insets, then laying out, follows the order in which the device delivers a
    // keyboard change.
    decor.dispatchApplyWindowInsets(insets)
    decor.requestLayout()
  }

  /**
   * The JS image view's load through Glide; after Glide has written the result to its disk cache
   * (its job threads are idle), a load that only retrieves from that cache tells whether it is there.
   */
  private fun loadImage(file: File, strategy: DownsampleStrategy): Boolean {
    // The same request is built twice, so the second load asks for exactly the key the first one
    // cached under.
    fun request() = Glide.with(app).load(file).downsample(strategy).diskCacheStrategy(DiskCacheStrategy.ALL)
    settle(request().submit())
    // Glide's engine keeps its executors inside the job factory; each wraps a ThreadPoolExecutor
    // in a field named "delegate".
    val jobs = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(Glide.get(app), "engine"), "engineJobFactory")
    val pools =
      listOf("diskCacheExecutor", "sourceExecutor", "sourceUnlimitedExecutor", "animationExecutor").map {
        ReflectionHelpers.getField<ThreadPoolExecutor>(ReflectionHelpers.getField<Any>(jobs, it), "delegate")
      }
    // The disk write may finish after the first future completes, so this polls every 5 ms until
    // no pool has an active or queued task.
    while (pools.any { it.activeCount > 0 || it.queue.isNotEmpty() }) Thread.sleep(5)
    return try {
      // Restricted to the disk cache and skipping memory, this load succeeds only if the result
      // was written to disk; a miss fails the future.
      settle(request().onlyRetrieveFromCache(true).skipMemoryCache(true).submit())
      true
    } catch (_: ExecutionException) {
      false
    }
  }

  /** Waits, at most 30 s, for a future that is not a promise, running the main looper meanwhile. */
  private fun <T> settle(future: Future<T>): T {
    // Unlike waitForPromises, a future still open after 30 s throws instead of being reported.
    val deadline = System.currentTimeMillis() + 30_000
    while (!future.isDone) {
      check(System.currentTimeMillis() < deadline) { "still pending after 30 s" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return future.get()
  }

  /** A device has the Settings app: it answers the settings screens the module may open. */
  private fun installSettingsScreens() {
    val settings = ComponentName("com.android.settings", "com.android.settings.SettingsActivity")
    val packageManager = shadowOf(app.packageManager)
    // A single Settings activity answers every action registered below.
    packageManager.addActivityIfNotPresent(settings)
    for (action in
      listOf(
        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
        "android.settings.APPLICATION_DETAILS_SETTINGS",
        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
      )) {
      packageManager.addIntentFilterForActivity(
        settings,
        IntentFilter(action).apply {
          addCategory(Intent.CATEGORY_DEFAULT)
          // These three actions carry a package: URI, so their filters need the package scheme in
          // order to match.
          addDataScheme("package")
        },
      )
    }
    // These two general screens take no data, so their filters have no scheme.
    for (action in listOf("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "android.settings.SECURITY_SETTINGS")) {
      packageManager.addIntentFilterForActivity(settings, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
  }

  /**
   * Synchronized so that lines printed from more than one thread do not interleave.
   */
  @Synchronized
  private fun say(text: String) = println(text)

  /**
   * Errors without a code, including a null error, are printed as ERR_UNEXPECTED.
   */
  private fun sayRejected(name: String, error: Throwable?) =
    say("$name rejected ${(error as? CodedException)?.code ?: "ERR_UNEXPECTED"}: ${error?.message}")

  /**
   * Converts org.json values into Kotlin lists and maps, turning JSONObject.NULL into null, so the
   * module receives plain collections.
   */
  private fun fromJson(value: Any?): Any? =
    when (value) {
      is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      // JSONObject.NULL is a sentinel object, so it is matched by equality.
      JSONObject.NULL -> null
      else -> value
    }

  private fun json(value: Any?): String =
    when (value) {
      // Strings are quoted; everything else is rendered by JSONObject.wrap, which falls back to
      // toString when wrapping fails.
      null -> "null"
      is String -> JSONObject.quote(value)
      else -> JSONObject.wrap(value)?.toString() ?: value.toString()
    }
}

/**
 * The navigation bar height in pixels used under the simulated keyboard.
 */
private const val NAVIGATION_BAR_PX = 120

/** The local HTTP server of the start: serves the call file's folder, with byte ranges, and takes uploads. */
private class FolderServer(private val folder: File) : Dispatcher() {
  override fun dispatch(request: RecordedRequest): MockResponse {
    if (request.method == "PUT" || request.method == "POST") {
      // Uploads are not stored; the reply only gives the size of the received body.
      return MockResponse().setBody("stored ${request.bodySize} bytes")
    }
    // The request path, minus its leading slash, names a file inside the served folder.
    val file = File(folder, request.requestUrl!!.encodedPath.removePrefix("/"))
    if (!file.isFile) return MockResponse().setResponseCode(404).setBody("no such file")
    val bytes = file.readBytes()
    // Only a closed range "bytes=N-M" matches; any other Range header gets the whole file with
    // status 200.
    val range = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d+)").matchEntire(it) }
    if (range == null) return MockResponse().setBody(Buffer().write(bytes))
    // Example: "bytes=0-99" on a 250-byte file returns 206 with "Content-Range: bytes 0-99/250"
    // and 100 bytes of body.
    val (first, last) = range.destructured.toList().map { it.toInt() }
    return MockResponse()
      .setResponseCode(206)
      .setHeader("Content-Range", "bytes $first-$last/${bytes.size}")
      .setBody(Buffer().write(bytes, first, last - first + 1))
  }
}
