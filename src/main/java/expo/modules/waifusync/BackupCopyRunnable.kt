package expo.modules.waifusync

import expo.modules.kotlin.Promise

/**
 * Copies the archived image [imageId] from [archiveUri] to
 * [destinationUri] and resolves with the copy's result.
 */
class BackupCopyRunnable(
  private val promise: Promise,
  private val archiveUri: String,
  private val imageId: Long,
  private val destinationUri: String,
) : Runnable {
  override fun run() {
    // Any Throwable, not only I/O errors, rejects with ERR_BACKUP_FILE_COPY so the promise is
    // always settled.
    try {
      val result = BackupFileCopy.copy(archiveUri, imageId, destinationUri)
      promise.resolve(result)
    } catch (t: Throwable) {
      promise.reject(
        "ERR_BACKUP_FILE_COPY",
        t.message ?: "backup file copy failed",
        t,
      )
    }
  }
}
