package expo.modules.waifusync

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Streams a [file] into an upload [RequestBody], reporting bytes sent
 *
 * The file is read in [SEGMENT_BYTES] chunks rather than buffered whole. [contentLength] reports the file's size up front
 */
internal class ProgressRequestBody(
  private val file: File,
  private val contentType: MediaType?,
  private val onProgress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {
  private companion object {
    const val SEGMENT_BYTES = 64 * 1024L
  }

  override fun contentType(): MediaType? = this.contentType

  /**
   * A known length lets OkHttp send a Content-Length header instead of chunked encoding.
   */
  override fun contentLength(): Long = this.file.length()

  override fun writeTo(sink: BufferedSink) {
    val total = contentLength()

    // use closes the file stream even when writing to the sink throws.
    FileInputStream(this.file).source().use { source ->
      var sent = 0L
      // Each read moves at most 64 KiB into the sink's buffer, and -1 marks end of file.
      var read = source.read(sink.buffer, SEGMENT_BYTES)
      while (read != -1L) {
        sent += read
        // Flush each segment before reporting progress
        sink.flush()
        // After the last segment, sent equals total. An empty file never reports, because the
        // first read returns -1.
        this.onProgress(sent, total)
        read = source.read(sink.buffer, SEGMENT_BYTES)
      }
    }
  }
}
