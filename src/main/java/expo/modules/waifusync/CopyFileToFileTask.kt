package expo.modules.waifusync

import android.net.Uri
import expo.modules.kotlin.Promise
import java.io.File

/**
 * Copies [sourceUri] to a new file at [destinationUri], hashing the bytes
 * as they are written, and resolves with their count and SHA-256. Failures
 * are thrown to the caller, which maps them to library error codes.
 */
class CopyFileToFileTask(
  private val sourceUri: String,
  private val destinationUri: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val source = File(Uri.parse(sourceUri).path ?: sourceUri)
    val destination = File(Uri.parse(destinationUri).path ?: destinationUri)
    val result = LibraryObjectStreamCrypto.copyWithSha256(source, destination) { false }
    promise.resolve(
      mapOf(
        "plaintextBytes" to result.plaintextBytes.toDouble(),
        "plaintextSha256" to result.plaintextSha256,
      ),
    )
  }
}
