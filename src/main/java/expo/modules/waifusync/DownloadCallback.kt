/*
 * Finishes one streaming download that OkHttp runs: onFailure or onResponse settles the promise,
 * and both take the task out of the module's taskRegistry. A successful body is streamed through
 * LibraryStreamCopy with a DownloadProgressListener and a StreamCancellationCheck, both built for
 * the same task.
 */
package expo.modules.waifusync

import expo.modules.kotlin.Promise
import expo.modules.waifusync.WaifuSyncServiceModule.Companion.ERR_DOWNLOAD_CANCELLED
import expo.modules.waifusync.WaifuSyncServiceModule.Companion.ERR_DOWNLOAD_NETWORK

import java.io.File
import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Streaming-download callback: writes the response body to
 * [destination] via [LibraryStreamCopy], emitting progress, and
 * resolves the JS promise with status, headers, redirect flag and
 * bytesWritten. Connection failures reject with
 * `ERR_DOWNLOAD_NETWORK`; cancellation rejects with
 * `ERR_DOWNLOAD_CANCELLED`. Failed downloads delete the partial file.
 */
class DownloadCallback(
  private val module: WaifuSyncServiceModule,
  private val destination: File,
  private val taskId: String,
  private val streamTask: WaifuSyncServiceModule.FileTask.Stream,
  private val promise: Promise,
  private val maxBytes: Long,
) : Callback {
  override fun onFailure(
    call: Call,
    error: IOException,
  ) {
    module.deleteDownloadFile(destination)
    module.taskRegistry.remove(taskId, streamTask)
    // A failure while the task's cancelled flag is set is reported as a cancellation, not as a
    // network error.
    val code = if (streamTask.cancelled.get()) ERR_DOWNLOAD_CANCELLED else ERR_DOWNLOAD_NETWORK
    promise.reject(code, error.message ?: "library download failed", error)
  }

  override fun onResponse(
    call: Call,
    response: Response,
  ) {
    try {
      response.use { r ->
        val headers = mutableMapOf<String, String>()
        for (h in r.headers.names()) {
          // Names are lowercased with Locale.ROOT so the keys do not depend on the device locale;
          // headers[h] gives the last value for a repeated name, and names differing only in case
          // collapse to one key.
          headers[h.lowercase(Locale.ROOT)] = r.headers[h] ?: ""
        }
        // A non-null priorResponse means OkHttp reached this response after an earlier one, such
        // as a followed redirect.
        val redirected = r.priorResponse != null
        // Non-2xx responses resolve with the error body instead of
        // rejecting; nothing is written to the destination.
        if (!r.isSuccessful) {
          module.deleteDownloadFile(destination)
          promise.resolve(
            mapOf(
              "status" to r.code,
              "headers" to headers,
              "redirected" to redirected,
              "errorBody" to module.readErrorBody(r.body),
              "bytesWritten" to 0L,
            ),
          )
          return
        }
        // A success without a body throws here; the generic catch below then deletes the file and
        // rejects with ERR_DOWNLOAD_NETWORK.
        val body = r.body ?: throw IOException("library download response had no body")
        // The listener turns each progress report into an onDownloadProgress event, the check
        // reads the task's cancelled flag, and the returned count becomes bytesWritten.
        val copied =
          LibraryStreamCopy.copyToFile(
            body.byteStream(),
            destination,
            maxBytes,
            DownloadProgressListener(module, taskId, body),
            StreamCancellationCheck(streamTask),
          )
        promise.resolve(
          mapOf(
            "status" to r.code,
            "headers" to headers,
            "redirected" to redirected,
            "errorBody" to "",
            "bytesWritten" to copied,
          ),
        )
      }
    } catch (e: LibraryStreamCopy.StreamCopyException) {
      module.deleteDownloadFile(destination)
      // A set cancelled flag wins over the exception; other copy failures get their code from the
      // module's downloadErrorCode.
      val code =
        if (streamTask.cancelled.get()) {
          ERR_DOWNLOAD_CANCELLED
        } else {
          module.downloadErrorCode(e)
        }
      promise.reject(code, e.message ?: "library download failed", e)
    } catch (t: Throwable) {
      module.deleteDownloadFile(destination)
      promise.reject(ERR_DOWNLOAD_NETWORK, t.message ?: "library download failed", t)
    } finally {
      // Runs on every onResponse path, including the non-2xx early return.
      module.taskRegistry.remove(taskId, streamTask)
    }
  }
}
