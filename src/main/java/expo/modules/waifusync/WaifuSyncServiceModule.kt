/*
 * Exposes a native module to JS for several jobs: driving a sync foreground service, app-update
 * and battery-settings helpers, keyboard-height events, and long file work (uploads, streamed and
 * ranged downloads, backup copies, library-object encryption and decryption). Uploads are tracked
 * in calls, and downloads and file tasks in taskRegistry, both keyed by a caller-chosen id. Every
 * taskRegistry entry is claimed with putIfAbsent, so a second task under a busy id is rejected,
 * and is dropped with remove(id, value), so a path never evicts a newer task that reused the id.
 * The cancel functions only flip a flag, cancel an OkHttp call or fail a download found through
 * these maps. Backup copies run one at a time on their own thread, while APK checks, crypto and
 * file copies share a four-thread pool.
 */
package expo.modules.waifusync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.network.OkHttpClientProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.ResponseBody

class WaifuSyncServiceModule : Module() {
  /** In-flight upload calls keyed by client id so cancelUpload can abort OkHttp. */
  internal val calls = ConcurrentHashMap<String, Call>()
  /**
   * A single thread, so backup copies run one after another in the order they were submitted.
   */
  private val backupCopyExecutor = Executors.newSingleThreadExecutor()
  /**
   * Shared by the APK sweep and verify runnables and by every submitFileTask job; a fifth
   * concurrent job waits in the queue.
   */
  private val fileTaskExecutor = Executors.newFixedThreadPool(4)
  /** Active streamed file operations; duplicate registration rejects the second call. */
  internal val taskRegistry = ConcurrentHashMap<String, FileTask>()
  /** Emits the keyboard (IME) height to JS while onImeHeightChange is observed. */
  private val imeHeightObserver =
    ImeHeightObserver { height, visible ->
      sendEvent("onImeHeightChange", mapOf("height" to height, "visible" to visible))
    }

  /**
   * Read afresh on every use. Once the React context is gone this throws ReactContextLost, so the
   * calling function fails instead of acting on a stale context.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("WaifuSyncService")

      Events("onUploadProgress", "onDownloadProgress", "onImeHeightChange")

      OnStartObserving("onImeHeightChange") {
        // With no current activity, observation starts without a listener, and no height events
        // arrive until observing is restarted.
        val activity = appContext.currentActivity ?: return@OnStartObserving
        imeHeightObserver.attach(activity)
      }

      OnStopObserving("onImeHeightChange") {
        imeHeightObserver.detach()
      }

      OnDestroy {
        // Remove the insets listener and let the executors' threads end, so neither outlives the
        // module. Queued tasks still run.
        imeHeightObserver.detach()
        // After shutdown, execute throws RejectedExecutionException; copyBackupFile,
        // copyBackupImportFile and submitFileTask catch that and reject their promise.
        backupCopyExecutor.shutdown()
        fileTaskExecutor.shutdown()
      }

      AsyncFunction("start") { title: String, text: String ->
        ContextCompat.startForegroundService(context, serviceIntent(SyncForegroundService.ACTION_START, title, text))
      }

      AsyncFunction("update") { title: String, text: String ->
        ContextCompat.startForegroundService(context, serviceIntent(SyncForegroundService.ACTION_UPDATE, title, text))
      }

      AsyncFunction("stop") {
        // Stopping is sent as an intent carrying ACTION_STOP with empty title and text, so the
        // service handles the stop itself rather than being stopped from outside.
        ContextCompat.startForegroundService(context, serviceIntent(SyncForegroundService.ACTION_STOP, "", ""))
      }

      // Whether the app is exempt from battery optimizations.
      Function("isBatteryOptimizationIgnored") {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(context.packageName)
      }

      // Restyles the status-bar icons of the modal windows. No-op when the
      // module context isn't a ReactContext.
      Function("setModalStatusBarStyle") { dark: Boolean ->
        val reactContext = appContext.reactContext
        if (reactContext is ReactContext) {
          DialogStatusBarAppearance.apply(reactContext, dark)
        }
      }

      // -- App updates --
      Function("getInstalledAppVersion") {
        AppUpdateInstaller.getInstalledAppVersion(context)
      }
      Function("canRequestPackageInstalls") {
        AppUpdateInstaller.canRequestPackageInstalls(context)
      }
      AsyncFunction("openUnknownAppSourcesSettings") {
        // The activity may be null and is passed on as is; AppUpdateInstaller decides how to open
        // settings without one.
        AppUpdateInstaller.openUnknownAppSourcesSettings(context, appContext.activityProvider?.currentActivity)
      }
      AsyncFunction("installUpdateApk") { apkPath: String ->
        AppUpdateInstaller.installUpdateApk(context, appContext.activityProvider?.currentActivity, apkPath)
      }
      // The call returns at once, and the runnable on the file pool settles the promise.
      AsyncFunction("sweepUpdateApks") { retainCount: Int, promise: Promise ->
        fileTaskExecutor.execute(
          SweepUpdateApksRunnable(promise, this@WaifuSyncServiceModule, retainCount),
        )
      }
      AsyncFunction("verifyDownloadedApk") { path: String, expectedVersionCode: Int, expectedSize: Long, expectedSha256: String, promise: Promise ->
        fileTaskExecutor.execute(
          VerifyApkRunnable(
            promise,
            this@WaifuSyncServiceModule,
            path,
            expectedVersionCode,
            expectedSize,
            expectedSha256,
          ),
        )
      }

      // -- System Settings fallback --
      AsyncFunction("requestIgnoreBatteryOptimizations") {
        // Open the first settings destination that resolves to an activity.
        val pm = context.packageManager
        // Destinations are tried in BatterySettingsOrder's order against the package manager. A
        // null result means none resolves, and the function then resolves without opening
        // anything.
        val action =
          BatterySettingsOrder.firstResolvable(
            ActivityResolvePredicate(pm, this@WaifuSyncServiceModule),
          )
        if (action != null) {
          startSettingsActivity(intentFor(this@WaifuSyncServiceModule, action))
        }
      }

      // -- Uploads --
      AsyncFunction("uploadFile") { id: String, url: String, fileUri: String, headers: Map<String, String>, promise: Promise ->
        val file = File(Uri.parse(fileUri).path ?: fileUri)
        // A Content-Type header (matched case-insensitively) sets the body's
        // media type; all headers are also forwarded below.
        val mediaType =
          headers.entries
            .firstOrNull { it.key.equals("content-type", ignoreCase = true) }
            ?.value
            ?.toMediaTypeOrNull()
        // Progress is reported under the upload id, so JS can match onUploadProgress events to
        // this upload.
        val body = ProgressRequestBody(file, mediaType, UploadProgressListener(this@WaifuSyncServiceModule, id))
        val request =
          Request
            .Builder()
            .url(url)
            .put(body)
        // Caller headers, Content-Type included, are set with header(), which replaces any earlier
        // value of the same name.
        for ((k, v) in headers) {
          request.header(k, v)
        }
        val call = OkHttpClientProvider.createClient().newCall(request.build())
        // Stored before enqueue so cancelUpload can reach the call as soon as it is queued. A
        // second upload under the same id overwrites this entry, so cancelUpload then cancels only
        // the newer call.
        calls[id] = call
        // Resolves with the HTTP status; only network failure or cancellation rejects.
        call.enqueue(UploadCallback(this@WaifuSyncServiceModule, id, promise))
      }

      // A missing id is a no-op.
      AsyncFunction("cancelUpload") { id: String ->
        calls.remove(id)?.cancel()
      }

      // Splits one GET into ranged requests that fill a file of totalBytes in parallel. It
      // registers a placeholder first, plans the windows, builds the RangeDownload, publishes it,
      // re-checks for an early cancel, and only then enqueues one call per window. totalBytes
      // arrives as an Int, so the size is at most 2,147,483,647 bytes.
      AsyncFunction("downloadRanges") {
          taskId: String,
          url: String,
          fileUri: String,
          headers: Map<String, String>,
          totalBytes: Int,
          concurrency: Int,
          promise: Promise,
        ->
        val destination = FileTask.Range()
        // A non-null result is the task already holding this id. That task is left untouched, and
        // only this call is rejected.
        if (taskRegistry.putIfAbsent(taskId, destination) != null) {
          promise.reject(ERR_TASK_DUPLICATE, "task id is already registered", null)
          return@AsyncFunction
        }

        val plan =
          try {
            val destinationFile = File(Uri.parse(fileUri).path ?: fileUri)
            destinationFile.parentFile?.mkdirs()
            val size = totalBytes.toLong()
            // Each window is an inclusive byte range, since its first and last values go straight
            // into the Range header.
            Triple(destinationFile, size, RangeDownload.windows(size, concurrency))
          } catch (error: Throwable) {
            // Removed only if the entry is still this placeholder, so a task that reused the id
            // after a cancel keeps its entry.
            taskRegistry.remove(taskId, destination)
            promise.reject(ERR_DOWNLOAD_RANGE, error.message ?: "could not open the download file", error)
            return@AsyncFunction
          }

        val (destinationFile, size, windows) = plan
        val download =
          try {
            RangeDownload(
              destinationFile,
              size,
              windows.size,
              promise,
              { taskRegistry.remove(taskId, destination) },
              { bytes, total ->
                sendEvent("onDownloadProgress", mapOf("taskId" to taskId, "bytesReceived" to bytes, "totalBytes" to total))
              },
            )
          } catch (error: Throwable) {
            taskRegistry.remove(taskId, destination)
            promise.reject(ERR_DOWNLOAD_RANGE, error.message ?: "could not open the download file", error)
            return@AsyncFunction
          }
        // The field is volatile, so a cancelDownload running on another thread sees the download
        // once it is assigned.
        destination.download = download
        // A cancelDownload that removed the entry before the download was published found nothing
        // to fail, so it is honoured here; one that runs later fails the download itself.
        if (taskRegistry[taskId] !== destination) {
          download.fail(ERR_DOWNLOAD_CANCELLED, "download cancelled", null)
          return@AsyncFunction
        }

        // One client is shared by every window call of this download.
        val client = OkHttpClientProvider.createClient()
        for (window in windows) {
          val start = window.first
          val requestBuilder = Request.Builder().url(url).get()
          for ((name, value) in headers) {
            requestBuilder.header(name, value)
          }
          // Set after the caller headers, so it replaces any Range the caller passed. For example,
          // the window 0..1048575 becomes "bytes=0-1048575", which asks for 1,048,576 bytes.
          requestBuilder.header("Range", "bytes=$start-${window.last}")
          val call = client.newCall(requestBuilder.build())
          // Each call is handed to the download before it is enqueued, and its callback receives
          // the window's start offset.
          download.track(call)
          call.enqueue(RangeDownloadCallback(download, start))
        }
      }

      AsyncFunction("cancelDownload") { taskId: String ->
        val task = taskRegistry[taskId]
        // remove(id, task) succeeds for only one caller, so concurrent cancels act once. An
        // unknown id, and a Crypto task (handled by cancelDecrypt), are ignored.
        if (task is FileTask.Stream && taskRegistry.remove(taskId, task)) {
          // The flag is set before cancelling, because call may still be null. downloadToFile
          // checks the flag right after it assigns the call.
          task.cancelled.set(true)
          task.call?.cancel()
        } else if (task is FileTask.Range && taskRegistry.remove(taskId, task)) {
          // The download field is assigned only after the RangeDownload is built, so it can still
          // be null here; downloadRanges then fails the download once it is assigned.
          task.download?.fail(ERR_DOWNLOAD_CANCELLED, "download cancelled", null)
        }
      }

      AsyncFunction("downloadToFile") {
          taskId: String,
          url: String,
          fileUri: String,
          headers: Map<String, String>,
          expectedBytes: Long,
          promise: Promise,
        ->
        val task = FileTask.Stream()
        if (taskRegistry.putIfAbsent(taskId, task) != null) {
          promise.reject(ERR_TASK_DUPLICATE, "task id is already registered", null)
          return@AsyncFunction
        }

        val destination = File(Uri.parse(fileUri).path ?: fileUri)
        try {
          destination.parentFile?.mkdirs()
          // createNewFile returns false when the file already exists, so an existing file is never
          // overwritten. The task is rejected instead.
          if (!destination.createNewFile()) {
            throw IOException("library download destination already exists")
          }
        } catch (error: Throwable) {
          taskRegistry.remove(taskId, task)
          promise.reject(ERR_LIBRARY_IO, "could not create the library download file", error)
          return@AsyncFunction
        }

        val call =
          try {
            val request = Request.Builder().url(url).get()
            for ((name, value) in headers) {
              request.header(name, value)
            }
            OkHttpClientProvider.createClient().newCall(request.build())
          } catch (error: Throwable) {
            // For example, an invalid URL makes Request.Builder.url throw. The empty file created
            // above is then deleted, along with the registry entry.
            deleteDownloadFile(destination)
            taskRegistry.remove(taskId, task)
            promise.reject(ERR_DOWNLOAD_NETWORK, "could not start the library download", error)
            return@AsyncFunction
          }
        task.call = call
        // A cancelDownload that ran before call was assigned found nothing to cancel, so the flag
        // is honoured here. The cancelled call is still enqueued, and OkHttp reports it to
        // DownloadCallback as a failure.
        if (task.cancelled.get()) {
          call.cancel()
        }

        try {
          call.enqueue(DownloadCallback(this@WaifuSyncServiceModule, destination, taskId, task, promise, expectedBytes))
        } catch (error: Throwable) {
          deleteDownloadFile(destination)
          taskRegistry.remove(taskId, task)
          promise.reject(ERR_DOWNLOAD_NETWORK, "could not enqueue the library download", error)
        }
      }

      AsyncFunction("copyBackupFile") {
          archiveUri: String,
          imageId: Long,
          destinationUri: String,
          promise: Promise,
        ->
        try {
          // A RejectedExecutionException after OnDestroy lands in the catch below. These
          // rejections use a literal code, not a companion constant.
          backupCopyExecutor.execute(
            BackupCopyRunnable(promise, archiveUri, imageId, destinationUri),
          )
        } catch (error: Throwable) {
          promise.reject("ERR_BACKUP_FILE_COPY", error.message ?: "backup file copy failed", error)
        }
      }

      AsyncFunction("copyBackupImportFile") {
          archiveUri: String,
          plaintextSha256: String,
          destinationUri: String,
          promise: Promise,
        ->
        try {
          // Shares the single backup thread with copyBackupFile, so import copies and backup
          // copies never overlap.
          backupCopyExecutor.execute(
            BackupImportCopyRunnable(archiveUri, plaintextSha256, destinationUri, promise),
          )
        } catch (error: Throwable) {
          promise.reject("ERR_BACKUP_FILE_COPY", error.message ?: "backup import file copy failed", error)
        }
      }

      AsyncFunction("decryptLibraryObjectToFile") {
          taskId: String,
          plaintextUri: String,
          ciphertextUri: String,
          masterKey: ByteArray,
          ownerSubject: String,
          expectedPlaintextSha256: String,
          promise: Promise,
        ->
        submitFileTask(taskId, masterKey, promise) { task ->
          val plaintextFile = File(Uri.parse(plaintextUri).path ?: plaintextUri)
          val ciphertextFile = File(Uri.parse(ciphertextUri).path ?: ciphertextUri)
          val result =
            LibraryObjectStreamCrypto.decryptFile(
              LibraryObjectStreamCrypto.DecryptRequest(
                ciphertextFile,
                plaintextFile,
                masterKey,
                ownerSubject,
                expectedPlaintextSha256,
              ),
              CryptoCancellationCheck(task),
            )
          // Byte counts become Double because JS numbers are doubles. They stay exact up to 2^53
          // bytes.
          promise.resolve(
            mapOf(
              "plaintextBytes" to result.plaintextBytes.toDouble(),
              "plaintextSha256" to result.plaintextSha256,
            ),
          )
        }
      }

      AsyncFunction("copyFileToFileWithSha256") {
          taskId: String,
          sourceUri: String,
          destinationUri: String,
          promise: Promise,
        ->
        submitFileTask(taskId, null, promise) {
          // Registered like a crypto task, with null as the key since there is none to zero.
          // CopyFileToFileTask runs on the pool thread and settles the promise.
          CopyFileToFileTask(sourceUri, destinationUri, promise).run()
        }
      }

      AsyncFunction("cancelDecrypt") { taskId: String ->
        val task = taskRegistry[taskId]
        // Only sets the flag, which the crypto code reads through CryptoCancellationCheck. The
        // entry stays until submitFileTask's finally removes it, and ids held by other task kinds
        // are ignored.
        if (task is FileTask.Crypto) {
          task.cancelled.set(true)
        }
      }

      AsyncFunction("encryptLibraryObjectToFile") {
          taskId: String,
          plaintextUri: String,
          ciphertextUri: String,
          masterKey: ByteArray,
          ownerSubject: String,
          expectedPlaintextSha256: String,
          promise: Promise,
        ->
        submitFileTask(taskId, masterKey, promise) { task ->
          val plaintextFile = File(Uri.parse(plaintextUri).path ?: plaintextUri)
          val ciphertextFile = File(Uri.parse(ciphertextUri).path ?: ciphertextUri)
          val result =
            LibraryObjectStreamCrypto.encryptFile(
              LibraryObjectStreamCrypto.EncryptRequest(
                plaintextFile,
                ciphertextFile,
                masterKey,
                ownerSubject,
                expectedPlaintextSha256,
              ),
              CryptoCancellationCheck(task),
            )
          // Also returns the size and hash of the written envelope.
          promise.resolve(
            mapOf(
              "plaintextBytes" to result.plaintextBytes.toDouble(),
              "plaintextSha256" to result.plaintextSha256,
              "envelopeBytes" to result.envelopeBytes.toDouble(),
              "envelopeSha256" to result.envelopeSha256,
            ),
          )
        }
      }
    }

  private fun serviceIntent(
    action: String,
    title: String,
    text: String,
  ): Intent =
    Intent(context, SyncForegroundService::class.java).apply {
      // The action selects what SyncForegroundService does, and the title and text travel as
      // extras.
      this.action = action
      putExtra(SyncForegroundService.EXTRA_TITLE, title)
      putExtra(SyncForegroundService.EXTRA_TEXT, text)
    }

  private fun startSettingsActivity(
    intent: Intent,
  ) {
    // With a current activity, the settings screen opens from it, and the return inside let leaves
    // the function.
    appContext.activityProvider
      ?.currentActivity
      ?.let { activity ->
      activity.startActivity(intent)
      return
    }

    // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  /**
   * Runs [work] on the file executor under [taskId]. Failures reject [promise]
   * with a library error; the master key is zeroed once the task ends or
   * could not be started.
   */
  private fun submitFileTask(
    taskId: String,
    masterKey: ByteArray?,
    promise: Promise,
    work: (FileTask.Crypto) -> Unit,
  ) {
    val task = FileTask.Crypto()
    // submitted decides who zeros the key: the worker's finally once the job is queued, or the
    // outer finally on a duplicate id or a failed submit.
    var submitted = false
    try {
      if (taskRegistry.putIfAbsent(taskId, task) != null) {
        promise.reject(ERR_TASK_DUPLICATE, "task id is already registered", null)
        return
      }
      try {
        fileTaskExecutor.execute {
          try {
            // work must settle the promise itself on success; only a thrown error is turned into a
            // rejection here.
            work(task)
          } catch (error: Throwable) {
            rejectLibraryError(promise, error)
          } finally {
            // The entry is dropped before the key is cleared, and only if it is still this task.
            taskRegistry.remove(taskId, task)
            masterKey?.fill(0)
          }
        }
        submitted = true
      } catch (error: Throwable) {
        // The nested finally drops the registry entry even if reject itself throws.
        try {
          promise.reject(ERR_LIBRARY_IO, "library file task could not start", error)
        } finally {
          taskRegistry.remove(taskId, task)
        }
      }
    } finally {
      if (!submitted) {
        masterKey?.fill(0)
      }
    }
  }

  /**
   * The three kinds of taskRegistry entry. A Stream holds a cancel flag and a volatile OkHttp
   * call, a Crypto holds only a flag, and a Range holds a download that is assigned after the
   * entry is registered.
   */
  sealed class FileTask {
    class Stream : FileTask() {
      val cancelled = AtomicBoolean(false)
      @Volatile
      var call: Call? = null
    }

    class Crypto : FileTask() {
      val cancelled = AtomicBoolean(false)
    }

    class Range : FileTask() {
      @Volatile
      internal var download: RangeDownload? = null
    }
  }

  private fun rejectLibraryError(
    promise: Promise,
    error: Throwable,
  ) {
    promise.reject(libraryErrorCode(error), libraryErrorMessage(error), error)
  }

  /**
   * Maps each crypto failure code to its own error code. Any other Throwable, such as an
   * unexpected runtime error, is reported as ERR_LIBRARY_IO.
   */
  private fun libraryErrorCode(error: Throwable): String =
    if (error is LibraryObjectStreamCrypto.StreamCryptoException) {
      when (error.code) {
        LibraryObjectStreamCrypto.Code.FORMAT -> ERR_LIBRARY_FORMAT
        LibraryObjectStreamCrypto.Code.INTEGRITY -> ERR_LIBRARY_INTEGRITY
        LibraryObjectStreamCrypto.Code.IO -> ERR_LIBRARY_IO
        LibraryObjectStreamCrypto.Code.CANCELLED -> ERR_LIBRARY_CANCELLED
      }
    } else {
      ERR_LIBRARY_IO
    }

  /**
   * The messages are fixed strings; the original error reaches JS only as the attached cause.
   */
  private fun libraryErrorMessage(error: Throwable): String =
    if (error is LibraryObjectStreamCrypto.StreamCryptoException) {
      when (error.code) {
        LibraryObjectStreamCrypto.Code.FORMAT -> "library object format is invalid"
        LibraryObjectStreamCrypto.Code.INTEGRITY -> "library object integrity check failed"
        LibraryObjectStreamCrypto.Code.IO -> "library object I/O failed"
        LibraryObjectStreamCrypto.Code.CANCELLED -> "library object operation cancelled"
      }
    } else {
      "library file operation failed"
    }

  /**
   * Network and cancel failures get download codes, while IO and FORMAT reuse the library codes.
   */
  internal fun downloadErrorCode(error: LibraryStreamCopy.StreamCopyException): String =
    when (error.code) {
      LibraryStreamCopy.Code.NETWORK -> ERR_DOWNLOAD_NETWORK
      LibraryStreamCopy.Code.IO -> ERR_LIBRARY_IO
      LibraryStreamCopy.Code.FORMAT -> ERR_LIBRARY_FORMAT
      LibraryStreamCopy.Code.CANCELLED -> ERR_DOWNLOAD_CANCELLED
    }

  /** Best-effort removal of a partial download; failures are ignored. */
  internal fun deleteDownloadFile(destination: File) {
    try {
      // delete returns false when it fails, and that result is discarded.
      destination.delete()
    } catch (ignored: Throwable) {
    }
  }

  /** Reads at most 64 KiB of an error response body as UTF-8. */
  @Throws(IOException::class)
  internal fun readErrorBody(body: ResponseBody?): String {
    if (body == null) {
      return ""
    }
    val buffer = ByteArray(8192)
    // Caps the read at 65,536 bytes in chunks of at most 8,192. For a 70,000-byte body, eight full
    // reads reach the cap, and the last 4,464 bytes are never read.
    var remaining = 65536
    val output = ByteArrayOutputStream(65536)
    body.byteStream().use { input ->
      while (remaining > 0) {
        val read = input.read(buffer, 0, minOf(8192, remaining))
        if (read <= 0) {
          break
        }
        output.write(buffer, 0, read)
        remaining -= read
      }
    }
    // A multi-byte character cut at the cap decodes as a replacement character.
    return output.toString(StandardCharsets.UTF_8.name())
  }

  internal companion object {
    /** The settings intent for [action], with this app's package URI where the screen needs one. */
    fun intentFor(
      module: WaifuSyncServiceModule,
      action: String,
    ): Intent {
      val intent = Intent(action)
      // Only destinations that BatterySettingsOrder flags get a "package:<app package>" data URI.
      if (BatterySettingsOrder.needsPackageUri(action)) {
        intent.data = Uri.parse("package:" + module.context.packageName)
      }
      return intent
    }

    /**
     * These strings are the error codes that the reject calls in this module pass to JS.
     */
    const val ERR_DOWNLOAD_CANCELLED = "ERR_DOWNLOAD_CANCELLED"
    const val ERR_DOWNLOAD_RANGE = "ERR_DOWNLOAD_RANGE"
    const val ERR_DOWNLOAD_NETWORK = "ERR_DOWNLOAD_NETWORK"
    const val ERR_LIBRARY_CANCELLED = "ERR_LIBRARY_CANCELLED"
    const val ERR_LIBRARY_FORMAT = "ERR_LIBRARY_FORMAT"
    const val ERR_LIBRARY_INTEGRITY = "ERR_LIBRARY_INTEGRITY"
    const val ERR_LIBRARY_IO = "ERR_LIBRARY_IO"
    const val ERR_TASK_DUPLICATE = "ERR_TASK_DUPLICATE"
  }
}
