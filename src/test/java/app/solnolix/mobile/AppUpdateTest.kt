/*
 * Tests update APK handling in the app-updates cache folder: digest and archive verification with
 * its reason codes, installing through a FileProvider URI, and sweeping stale files. Most cases go
 * through Js.await, and a few call AppUpdateHelper directly. download() copies a prebuilt APK
 * under the required name, since several checks depend on the name.
 */
package app.solnolix.mobile

import android.content.Intent
import android.net.Uri
import com.bumptech.glide.Glide
import expo.modules.kotlin.exception.CodedException
import expo.modules.waifusync.AppUpdateHelper
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 9 to 11: verifying, installing and sweeping update APKs. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The update folder is created up front so that files can be copied into it.
   */
  private val updates = File(app.cacheDir, "app-updates").apply { mkdirs() }

  @After
  fun tearDown() = Glide.tearDown()

  /** The update APK that the build made with aapt (package app.solnolix.mobile, versionCode 7). */
  private fun download(name: String) = File("target/update/waifudeck-7.apk").copyTo(File(updates, name), overwrite = true)

  @Test
  fun verifiesADownloadedApkAgainstItsArchive() {
    val apk = download("waifudeck-7.apk")
    val sha = AppUpdateHelper.computeFileSha256Hex(apk)
    // An upper-case digest is still accepted; a valid result has a null reason.
    assertEquals(mapOf("valid" to true, "reason" to null), Js.await("verifyDownloadedApk", apk.path, 7, apk.length(), sha.uppercase()))
    // Only the expected version differs (8 against 7), so the reason is version_mismatch and the
    // rejected APK is removed.
    assertEquals(mapOf("valid" to false, "reason" to "version_mismatch"), Js.await("verifyDownloadedApk", apk.path, 8, apk.length(), sha))
    assertFalse(apk.exists())
  }

  @Test
  fun eachVerificationReasonAndOnlyRejectedDownloadsDeleted() {
    val packageName = "app.solnolix.mobile"
    fun verify(
      file: File,
      size: Long = 3,
      sha: String? = null,
      metadata: () -> AppUpdateHelper.ArchiveMetadata? = { AppUpdateHelper.ArchiveMetadata(packageName, 3) },
    ): String? {
      // By default the expected digest is the file's real one, so only the case under test fails.
      val expected = sha ?: if (file.exists()) AppUpdateHelper.computeFileSha256Hex(file) else ""
      return AppUpdateHelper.verifyFileAndArchive(updates, file, 3, size, expected, packageName) { metadata() }.reason
    }
    fun fresh() = File(updates, "waifudeck-3.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    val outside = File(app.cacheDir, "waifudeck-3.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    // A file outside the update folder is rejected as invalid_path and left in place.
    assertEquals("invalid_path", verify(outside))
    assertTrue(outside.exists())
    assertEquals("missing_file", verify(File(updates, "waifudeck-4.apk")))
    // A passing check returns no reason and keeps the file.
    assertEquals(null, verify(fresh()))
    assertTrue(File(updates, "waifudeck-3.apk").exists())
    val rejected =
      listOf(
        "size_mismatch" to { file: File -> verify(file, size = 4) },
        "size_mismatch" to { file: File -> verify(file, size = 0) },
        "invalid_expected_sha256" to { file: File -> verify(file, sha = "not a digest") },
        "sha256_mismatch" to { file: File -> verify(file, sha = "0".repeat(64)) },
        "invalid_archive" to { file: File -> verify(file, metadata = { null }) },
        "invalid_archive" to { file: File -> verify(file, metadata = { throw IllegalStateException("unreadable") }) },
        "package_mismatch" to { file: File -> verify(file, metadata = { AppUpdateHelper.ArchiveMetadata("other.app", 3) }) },
        "version_mismatch" to { file: File -> verify(file, metadata = { AppUpdateHelper.ArchiveMetadata(packageName, 2) }) },
      )
    for ((reason, check) in rejected) {
      // Each case starts from a freshly written file, because every rejection deletes it.
      val file = fresh()
      assertEquals(reason, check(file))
      assertFalse(reason, file.exists())
    }
  }

  @Test
  fun namesAndContainmentInTheUpdateFolder() {
    assertEquals(42, AppUpdateHelper.parseApkVersionCode("waifudeck-42.apk"))
    // Nine digits still parse; the ten-digit name below is rejected.
    assertEquals(999999999, AppUpdateHelper.parseApkVersionCode("waifudeck-999999999.apk"))
    // Zero, an extra suffix, another prefix, a missing number and null all give -1.
    for (name in listOf("waifudeck-0.apk", "waifudeck-1234567890.apk", "waifudeck-4.apk.part", "other-4.apk", "waifudeck-.apk", null)) {
      assertEquals(name, -1, AppUpdateHelper.parseApkVersionCode(name))
    }
    assertTrue(AppUpdateHelper.isContainedInUpdateDir(updates, File(updates, "waifudeck-1.apk")))
    // The path is normalized first, so "x/.." that leads back into the folder counts as inside.
    assertTrue(AppUpdateHelper.isContainedInUpdateDir(updates, File(updates, "x/../waifudeck-1.apk")))
    // Only direct children count; a file in a subfolder does not.
    assertFalse(AppUpdateHelper.isContainedInUpdateDir(updates, File(updates, "x/waifudeck-1.apk")))
    assertFalse(AppUpdateHelper.isContainedInUpdateDir(updates, File(updates, "../waifudeck-1.apk")))
    // A sibling folder whose name merely starts with the update folder's path is not inside.
    assertFalse(AppUpdateHelper.isContainedInUpdateDir(updates, File(updates.path + "-other", "waifudeck-1.apk")))
  }

  @Test
  fun installHandsTheApkToTheInstallerThroughTheFileProvider() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val apk = download("waifudeck-7.apk")
    Js.await("installUpdateApk", Uri.fromFile(apk).toString())
    val intent = Android.nextStartedActivity()!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The file is exposed under the provider's app_updates path instead of as a file: URI.
    assertEquals(Uri.parse("content://app.solnolix.mobile.FileSystemFileProvider/app_updates/waifudeck-7.apk"), intent.data)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The installer is granted read access to that content URI.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    val outside = File(app.cacheDir, "waifudeck-7.apk").apply { writeBytes(byteArrayOf(1)) }
    for ((path, message) in
      listOf(
        outside.path to "must reside inside",
        download("update.apk").path to "non-canonical filename",
        File(updates, "waifudeck-9.apk").path to "does not exist",
      )) {
      // Each bad path rejects with a CodedException whose message names the failed rule.
      val error = runCatching { Js.await("installUpdateApk", path) }.exceptionOrNull() as CodedException
      assertTrue(error.message, error.message!!.contains(message))
    }
  }

  @Test
  fun sweepKeepsOnlyUpdatesNewerThanTheInstalledVersion() {
    download("waifudeck-3.apk")
    download("waifudeck-5.apk")
    download("waifudeck-6.apk")
    File(updates, "partial.tmp").writeText("x")
    File(updates, "waifudeck-9.apk").mkdirs()
    File(updates, "waifudeck-9.apk/inner").writeText("x")
    // With version 5 installed, waifudeck-3, waifudeck-5 (not newer), partial.tmp and the
    // waifudeck-9.apk folder are removed; the count of 4 matches these top-level entries.
    assertEquals(4, Js.await("sweepUpdateApks", 5))
    assertEquals(listOf("waifudeck-6.apk"), updates.list()!!.toList())
  }
}
