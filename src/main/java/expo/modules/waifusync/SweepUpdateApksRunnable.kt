/*
 * Runs AppUpdateInstaller.sweepUpdateApks with the module's context and resolves the promise with
 * its result, or rejects it with ERR_LIBRARY_IO.
 */
package expo.modules.waifusync

import expo.modules.kotlin.Promise
import expo.modules.waifusync.WaifuSyncServiceModule.Companion.ERR_LIBRARY_IO

/**
 * Sweeps update APKs against [installedVersionCode] and resolves the
 * promise with the result.
 */
class SweepUpdateApksRunnable(
  private val promise: Promise,
  private val module: WaifuSyncServiceModule,
  private val installedVersionCode: Int,
) : Runnable {
  override fun run() {
    try {
      val result = AppUpdateInstaller.sweepUpdateApks(module.context, installedVersionCode)
      promise.resolve(result)
    } catch (t: Throwable) {
      // Throwable is caught, not only Exception, so errors also reject the promise instead of
      // escaping run.
      promise.reject(
        ERR_LIBRARY_IO,
        t.message ?: "failed to sweep update APKs",
        t,
      )
    }
  }
}
