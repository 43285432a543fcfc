/*
 * Runs uploads, ranged downloads and streamed downloads against a local MockWebServer, then checks
 * results, recorded requests, files on disk and progress events. Listeners registered before each
 * test append every onUploadProgress and onDownloadProgress payload to one shared list, which
 * progress filters by taskId. Two tests call RangeDownload and LibraryStreamCopy directly to pin
 * window splitting, settling once, byte budgets, cancellation and progress steps.
 */
package expo.modules.waifusync

import android.net.Uri
import app.solnolix.mobile.Js
import com.bumptech.glide.Glide
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 12 to 14: uploads, ranged downloads and streamed downloads, against a local server. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  private val payload = ByteArray(200_000) { (it * 31 + 7).toByte() }
  /**
   * Synchronized because listeners can add events on threads other than the one reading them;
   * entries may be null.
   */
  private val events = Collections.synchronizedList(mutableListOf<Map<String, Any?>?>())

  @Before
  fun listen() {
    for (event in listOf("onUploadProgress", "onDownloadProgress")) {
      Js.appContext.addListener("WaifuSyncService", event) { events += it }
    }
  }

  @After
  fun tearDown() {
    // Shutting the server down after each test releases its port; JUnit builds a new server with
    // each test instance.
    server.shutdown()
    Glide.tearDown()
  }

  private fun file(name: String) = File(app.cacheDir, name)

  private fun uri(file: File) = Uri.fromFile(file).toString()

  /**
   * Every transfer uses this one path; what the server answers comes from its queue or dispatcher.
   */
  private fun url() = server.url("/objects/1").toString()

  private fun rejection(future: Any?) = runCatching { Js.settle(future as CompletableFuture<*>) }.exceptionOrNull() as CodedException

  private fun progress(taskId: String) = events.filter { it?.get("taskId") == taskId }

  @Test
  fun uploadSendsTheFileWithProgressAndResolvesTheResponse() {
    val source = file("upload.bin").apply { writeBytes(payload) }
    server.enqueue(MockResponse().setResponseCode(201).setHeader("ETag", "v1").setBody("stored"))
    val headers = mapOf("Content-Type" to "application/octet-stream", "X-Token" to "t1")
    val result = Js.await("uploadFile", "up", url(), uri(source), headers)
    // Response header names come back in lowercase; content-length 6 is the length of "stored".
    assertEquals(mapOf("status" to 201, "headers" to mapOf("etag" to "v1", "content-length" to "6"), "body" to "stored"), result)
    val request = server.takeRequest()
    assertEquals("PUT", request.method)
    assertEquals("application/octet-stream", request.getHeader("Content-Type"))
    assertEquals("t1", request.getHeader("X-Token"))
    assertArrayEquals(payload, request.body.readByteArray())
    assertEquals(mapOf("taskId" to "up", "bytesSent" to 200_000L, "totalBytes" to 200_000L), progress("up").last())
  }

  @Test
  fun cancelUploadRejectsTheUpload() {
    val source = file("upload.bin").apply { writeBytes(payload) }
    // NO_RESPONSE holds the request open, and takeRequest blocks until it arrives, so the cancel
    // hits an upload in flight; it rejects as a network error, not with a cancelled code.
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
    val upload = Js.call("uploadFile", "up", url(), uri(source), emptyMap<String, String>())
    server.takeRequest()
    Js.await("cancelUpload", "up")
    assertEquals("ERR_UPLOAD_NETWORK", rejection(upload).code)
  }

  private fun ranges(status: Int) =
    object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        // Parses an inclusive "bytes=first-last" header and answers with exactly those bytes; for
        // example, bytes=66666-133331 gives 133331 − 66666 + 1 = 66,666 bytes.
        val (first, last) = Regex("bytes=(\\d+)-(\\d+)").matchEntire(request.getHeader("Range")!!)!!.destructured
        return MockResponse().setResponseCode(status).setBody(Buffer().write(payload, first.toInt(), last.toInt() - first.toInt() + 1))
      }
    }

  @Test
  fun downloadRangesWritesEachWindowAtItsOffset() {
    server.dispatcher = ranges(206)
    val destination = file("ranges/archive.bin")
    // 200,000 bytes in 3 windows of 66,666, 66,666 and 66,668 bytes, the last taking the
    // remainder; each window is its own request, and the set comparison below allows them to
    // arrive in any order.
    assertEquals(mapOf("status" to 206), Js.await("downloadRanges", "r1", url(), uri(destination), mapOf("X-Token" to "t1"), payload.size, 3))
    assertArrayEquals(payload, destination.readBytes())
    val requests = List(3) { server.takeRequest() }
    assertEquals(setOf("bytes=0-66665", "bytes=66666-133331", "bytes=133332-199999"), requests.map { it.getHeader("Range") }.toSet())
    assertTrue(requests.all { it.getHeader("X-Token") == "t1" })
    assertEquals(mapOf("taskId" to "r1", "bytesReceived" to 200_000L, "totalBytes" to 200_000L), progress("r1").last())
  }

  @Test
  fun rangeDownloadFailuresCancellationAndDuplicateIds() {
    val destination = file("archive.bin")
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
    // A dropped connection rejects as a network error and leaves no destination file.
    assertEquals("ERR_DOWNLOAD_NETWORK", rejection(Js.call("downloadRanges", "r2", url(), uri(destination), emptyMap<String, String>(), 1000, 1)).code)
    assertFalse(destination.exists())

    server.dispatcher = ranges(200)
    // A 200 reply to a ranged request is refused as a range error, so segments need 206.
    assertEquals("ERR_DOWNLOAD_RANGE", rejection(Js.call("downloadRanges", "r3", url(), uri(destination), emptyMap<String, String>(), 1000, 2)).code)
    assertFalse(destination.exists())

    server.dispatcher =
      object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
      }
    val pending = Js.call("downloadRanges", "r4", url(), uri(destination), emptyMap<String, String>(), 1000, 2)
    // While r4 is pending, a second download with the same task id is refused, whatever its other
    // arguments.
    assertEquals("ERR_TASK_DUPLICATE", rejection(Js.call("downloadRanges", "r4", url(), uri(file("other.bin")), emptyMap<String, String>(), 10, 1)).code)
    Js.await("cancelDownload", "r4")
    assertEquals("ERR_DOWNLOAD_CANCELLED", rejection(pending).code)
    assertFalse(destination.exists())
  }

  @Test
  fun rangeWindowsAndSettlingOnce() {
    // windows(10, 3) gives windows of 3, 3 and 4 bytes, the last absorbing the remainder, and a
    // count of 0 gives a single window over everything.
    assertEquals(listOf(0L..2L, 3L..5L, 6L..9L), RangeDownload.windows(10, 3))
    assertEquals(listOf(0L..9L), RangeDownload.windows(10, 0))
    val settled = mutableListOf<String>()
    val promise =
      object : Promise {
        override fun resolve(value: Any?) {
          settled += "resolved $value"
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
          settled += code
        }
      }
    val destination = file("settle.bin")
    // The fifth argument's callback runs before the promise is rejected; the second fail, after
    // another finishSegment, is ignored, so the promise settles once and the partly written file
    // is deleted.
    val download = RangeDownload(destination, 4, 2, promise, { settled += "done" }, { _, _ -> })
    download.write(0, byteArrayOf(1, 2), 2)
    download.finishSegment()
    download.fail("ERR_DOWNLOAD_RANGE", "bad status", null)
    download.finishSegment()
    download.fail("ERR_DOWNLOAD_NETWORK", "late", null)
    assertEquals(listOf("done", "ERR_DOWNLOAD_RANGE"), settled)
    assertFalse(destination.exists())
  }

  @Test
  fun downloadToFileStreamsTheBodyWithThrottledProgress() {
    server.enqueue(MockResponse().setHeader("X-Version", "3").setBody(Buffer().write(payload)))
    val destination = file("library/object.bin")
    // 1,000,000 is the byte limit for the body; the count comes back as a Long and header names in
    // lowercase.
    val result = Js.await("downloadToFile", "d1", url(), uri(destination), mapOf("Authorization" to "Bearer t1"), 1_000_000L) as Map<*, *>
    assertEquals(200, result["status"])
    assertEquals(200_000L, result["bytesWritten"])
    assertEquals("3", (result["headers"] as Map<*, *>)["x-version"])
    assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
    assertArrayEquals(payload, destination.readBytes())
    // At most one report a 64 KiB, and the final total.
    assertTrue(progress("d1").size <= 4)
    assertEquals(mapOf("taskId" to "d1", "bytesReceived" to 200_000L, "totalBytes" to 200_000L), progress("d1").last())
  }

  @Test
  fun downloadToFileRefusalsFailuresAndCancellation() {
    val destination = file("object.bin")
    server.enqueue(MockResponse().setResponseCode(404).setBody("gone"))
    val missing = Js.await("downloadToFile", "d2", url(), uri(destination), emptyMap<String, String>(), 1000L) as Map<*, *>
    // A 404 resolves rather than rejects, with the body as errorBody, zero bytes written and no
    // file created.
    assertEquals(listOf(404, "gone", 0L), listOf(missing["status"], missing["errorBody"], missing["bytesWritten"]))
    assertFalse(destination.exists())

    destination.writeText("earlier")
    // An existing destination is refused as an I/O error and stays unchanged.
    assertEquals("ERR_LIBRARY_IO", rejection(Js.call("downloadToFile", "d3", url(), uri(destination), emptyMap<String, String>(), 1000L)).code)
    assertEquals("earlier", destination.readText())
    destination.delete()

    server.enqueue(MockResponse().setBody(Buffer().write(payload)))
    // A limit of 199,999 against the 200,000-byte body is a format refusal, and the partial file
    // is removed.
    assertEquals("ERR_LIBRARY_FORMAT", rejection(Js.call("downloadToFile", "d4", url(), uri(destination), emptyMap<String, String>(), 199_999L)).code)
    assertFalse(destination.exists())

    // 1,024 bytes every 100 ms stretches the 200,000-byte body to about 20 seconds, so the cancel
    // finds it still running.
    server.enqueue(MockResponse().setBody(Buffer().write(payload)).throttleBody(1024, 100, TimeUnit.MILLISECONDS))
    val slow = Js.call("downloadToFile", "d5", url(), uri(destination), emptyMap<String, String>(), 1_000_000L)
    Js.await("cancelDownload", "d5")
    assertEquals("ERR_DOWNLOAD_CANCELLED", rejection(slow).code)
    assertFalse(destination.exists())
  }

  @Test
  fun streamCopyBudgetCancellationAndProgress() {
    fun chunked(size: Int) =
      object : FilterInputStream(ByteArrayInputStream(ByteArray(size))) {
        // Caps each read at 40 KiB so the copy loop runs several times.
        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 40 * 1024))
      }
    val destination = file("copy.bin")
    val reports = mutableListOf<Long>()
    assertEquals(170L * 1024, LibraryStreamCopy.copyToFile(chunked(170 * 1024), destination, 170L * 1024, { reports += it }, { false }))
    // Reads end at 40, 80, 120, 160 and 170 KiB; reports fall at 80 and 160, each at least 64 KiB
    // past the previous report, then at 170 as the final total.
    assertEquals(listOf(80L * 1024, 160L * 1024, 170L * 1024), reports)
    destination.delete()
    // 101 bytes against a budget of 100 is a format error, and the partial file is deleted.
    val over = runCatching { LibraryStreamCopy.copyToFile(chunked(101), destination, 100, {}, { false }) }
    assertEquals(LibraryStreamCopy.Code.FORMAT, (over.exceptionOrNull() as LibraryStreamCopy.StreamCopyException).code)
    assertFalse(destination.exists())
    // A cancel check that returns true stops the copy with CANCELLED and leaves no file.
    val cancelled = runCatching { LibraryStreamCopy.copyToFile(chunked(100), destination, 100, {}, { true }) }
    assertEquals(LibraryStreamCopy.Code.CANCELLED, (cancelled.exceptionOrNull() as LibraryStreamCopy.StreamCopyException).code)
    assertFalse(destination.exists())
  }
}
