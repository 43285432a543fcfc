package expo.modules.waifusync

import expo.modules.waifusync.WaifuSyncServiceModule.Companion.ERR_DOWNLOAD_NETWORK
import expo.modules.waifusync.WaifuSyncServiceModule.Companion.ERR_DOWNLOAD_RANGE

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback for one window of a segmented range download: a `206` body is
 * written into [download] from [start] on, then the window is counted off.
 * Any other status fails the download with `ERR_DOWNLOAD_RANGE`, a
 * transport or read failure with `ERR_DOWNLOAD_NETWORK`; [RangeDownload.fail]
 * settles once, so later failures are dropped.
 */
internal class RangeDownloadCallback(
  private val download: RangeDownload,
  private val start: Long,
) : Callback {
  override fun onFailure(
    call: Call,
    e: IOException,
  ) {
    download.fail(ERR_DOWNLOAD_NETWORK, e.message ?: "range download failed", e)
  }

  override fun onResponse(
    call: Call,
    response: Response,
  ) {
    try {
      response.use { r ->
        if (r.code != RangeDownload.PARTIAL_CONTENT) {
          download.fail(ERR_DOWNLOAD_RANGE, "range request answered with status ${r.code}", null)
          return
        }
        val body = r.body ?: throw IOException("range response had no body")
        val buffer = ByteArray(RangeDownload.PROGRESS_INTERVAL_BYTES.toInt())
        var written = 0L
        body.byteStream().use { input ->
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            download.write(start + written, buffer, read)
            written += read
          }
        }
        download.finishSegment()
      }
    } catch (t: Throwable) {
      download.fail(ERR_DOWNLOAD_NETWORK, t.message ?: "range download failed", t)
    }
  }
}
