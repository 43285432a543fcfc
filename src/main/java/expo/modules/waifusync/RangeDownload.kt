package expo.modules.waifusync

import expo.modules.kotlin.Promise
import java.io.File
import java.io.RandomAccessFile
import okhttp3.Call

/**
 * Shared bookkeeping for a segmented range download
 *
 * Every chunk of the download writes into the same destination file through [write]; the download settles exactly once, either when the [remaining] counter -- seeded with the number of
 * segments and decremented by [finishSegment] -- reaches zero, or when a chunk [fail]s, at which point every tracked `Call` is cancelled, the destination is deleted, and the promise rejects
 */
internal class RangeDownload(
  private val destination: File,
  private val total: Long,
  segments: Int,
  private val promise: Promise,
  private val onSettled: () -> Unit,
  private val onProgress: (bytesDownloaded: Long, bytesTotal: Long) -> Unit,
) {
  companion object {
    const val PROGRESS_INTERVAL_BYTES = 64 * 1024L

    /** The HTTP status `206 Partial Content`, reported when the download completes */
    const val PARTIAL_CONTENT = 206

    /**
     * Splits 0 until total into count inclusive ranges, and a count below 1 is treated as 1. For
     * example, total 10 and 3 segments give 0..2, 3..5, 6..9. When total is less than count, step
     * is 0, so every range but the last is empty.
     */
    fun windows(
      total: Long,
      segments: Int,
    ): List<LongRange> = (segments.coerceAtLeast(1)).let { count ->
      val step = total / count

      (0 until count).map { i ->
        val start = i * step
        // The last range absorbs the remainder of total / count.
        val end = if (i == count - 1) total - 1L else start + step - 1L

        start..end
      }
    }
  }

  private var received = 0L
  private var reported = 0L
  private var settled = false

  private val lock = Any()
  /**
   * Mode "rw" creates the file if it is missing. Opening happens at construction, so a failure
   * throws from the constructor.
   */
  private val file = RandomAccessFile(this.destination, "rw")
  private val calls = mutableListOf<Call>()
  private var remaining = segments

  init {
    // Pre-sizing to total lets chunks seek and write in any order.
    this.file.setLength(this.total)
  }

  /**
   * Registers an in-flight `Call` so [fail] can cancel it
   *
   * If the download has already settled the call is cancelled on the spot, outside [lock]
   */
  fun track(call: Call) {
    val alreadySettled =
      synchronized(this.lock) {
        // Nothing is added after settling, so the list holds only calls that fail may still need
        // to cancel.
        if (!this.settled) calls.add(call)
        this.settled
      }
    if (alreadySettled) call.cancel()
  }

  /**
   * Writes a chunk into the shared destination file at its offset and reports the running total to [onProgress], throttled to [PROGRESS_INTERVAL_BYTES] of forward progress
   */
  fun write(
    offset: Long,
    buffer: ByteArray,
    length: Int,
  ) {
    val progress =
      synchronized(this.lock) {
        // Writes after settling are dropped, so a late chunk never touches the closed or deleted
        // file.
        if (this.settled) return

        // Seek and write stay under the lock because all chunks share one file pointer.
        this.file.seek(offset)
        this.file.write(buffer, 0, length)

        this.received += length
        // A report is due after 64 KiB of progress since the last one, or at completion. For
        // example, with 60 KiB reported and 100 KiB received, the 40 KiB gap is held back. -1
        // marks no report, and the callback runs outside the lock.
        if (this.received - this.reported < PROGRESS_INTERVAL_BYTES && this.received < this.total) {
          -1L
        } else {
          this.reported = this.received
          this.received
        }
      }
    if (progress >= 0L) {
      this.onProgress(progress, this.total)
    }
  }

  /**
   * Counts off one completed chunk and resolves the promise once the counter hits zero
   */
  fun finishSegment() {
    synchronized(this.lock) {
      // Only the call that brings remaining to zero settles. Later finishes, or finishes after a
      // fail, return here.
      if (this.settled || --this.remaining > 0) return
      this.settled = true
    }

    // The file handle is released before the promise resolves.
    closeQuietly()
    this.onSettled()

    this.promise.resolve(mapOf("status" to PARTIAL_CONTENT))
  }

  /**
   * Cancels every in-flight chunk, deletes the partial file, and rejects the promise
   */
  fun fail(
    code: String,
    message: String,
    cause: Throwable?,
  ) {
    val pending =
      synchronized(this.lock) {
        // Whichever of fail or finishSegment settles first wins, and a second fail returns
        // silently.
        if (this.settled) return
        this.settled = true
        // A snapshot lets the calls be cancelled outside the lock.
        calls.toList()
      }

    pending.forEach { it.cancel() }

    closeQuietly()
    // Deleted only after the handle is closed.
    this.destination.delete()
    this.onSettled()

    this.promise.reject(code, message, cause)
  }

  private fun closeQuietly() {
    // Runs once, since settled admits only one closing path. Close errors are ignored.
    runCatching { this.file.close() }
  }
}
