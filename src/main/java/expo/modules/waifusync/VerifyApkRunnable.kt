package expo.modules.waifusync

import expo.modules.kotlin.Promise
import expo.modules.waifusync.WaifuSyncServiceModule.Companion.ERR_LIBRARY_IO

/**
 * Verifies a downloaded update APK against the expected version code,
 * size and SHA-256, and resolves the promise with the result.
 */
class VerifyApkRunnable(
  private val promise: Promise,
  private val module: WaifuSyncServiceModule,
  private val apkPath: String,
  private val expectedVersionCode: Int,
  private val expectedSizeBytes: Long,
  private val expectedSha256: String,
) : Runnable {
  override fun run() {
    try {
      val result =
        AppUpdateInstaller.verifyDownloadedApk(
          module.context,
          apkPath,
          expectedVersionCode,
          expectedSizeBytes,
          expectedSha256,
        )
      promise.resolve(result)
    } catch (t: Throwable) {
      // Any Throwable rejects with ERR_LIBRARY_IO, the same code the sweep uses, so JS cannot tell
      // the two apart by code alone.
      promise.reject(
        ERR_LIBRARY_IO,
        t.message ?: "failed to verify update APK",
        t,
      )
    }
  }
}
