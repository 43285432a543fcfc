/*
 * Turns each byte count from LibraryStreamCopy into an onDownloadProgress event for one task.
 */
package expo.modules.waifusync

import androidx.core.os.bundleOf

import okhttp3.ResponseBody

/** Progress emitter for one streaming download task. */
class DownloadProgressListener(
  private val module: WaifuSyncServiceModule,
  private val taskId: String,
  private val body: ResponseBody,
) : LibraryStreamCopy.ProgressListener {
  override fun onProgress(bytesReceived: Long) {
    // totalBytes is read from contentLength on every call; OkHttp gives -1 when the length is
    // unknown, and that -1 is sent as is.
    module.sendEvent(
      "onDownloadProgress",
      bundleOf(
        "taskId" to taskId,
        "bytesReceived" to bytesReceived,
        "totalBytes" to body.contentLength(),
      ),
    )
  }
}
