package expo.modules.waifusync

import expo.modules.kotlin.Promise

/**
 * Copies an archive object to [destinationUri] for import and resolves
 * with the bytes written and the plaintext SHA-256.
 */
class BackupImportCopyRunnable(
  private val archiveUri: String,
  private val plaintextSha256: String,
  private val destinationUri: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      val result =
        BackupFileCopy.copyImport(archiveUri, plaintextSha256, destinationUri)
      // Only these two fields of the copy result reach JS; plaintextSha256 here comes from the
      // result, not the constructor argument.
      promise.resolve(
        mapOf(
          "bytesWritten" to result.bytesWritten,
          "plaintextSha256" to result.plaintextSha256,
        ),
      )
    } catch (t: Throwable) {
      promise.reject(
        "ERR_BACKUP_FILE_COPY",
        t.message ?: "backup import file copy failed",
        t,
      )
    }
  }
}
