package app.solnolix.mobile

import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.AppContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The JS side of the tests: calls the module through the host that app start created. */
object Js {
  val appContext: AppContext
    get() = ((RuntimeEnvironment.getApplication() as MainApplication).reactHost as ExpoReactHost).appContext

  /** Calls a function and returns what JS gets: a Function's value, or an AsyncFunction's future. */
  fun call(name: String, vararg args: Any?): Any? = appContext.call("WaifuSyncService", name, args.toList())

  /** Calls an AsyncFunction and waits for it to settle; a rejection is thrown as its CodedException. */
  fun await(name: String, vararg args: Any?): Any? = settle(call(name, *args) as CompletableFuture<*>)

  fun settle(future: CompletableFuture<*>): Any? {
    val deadline = System.currentTimeMillis() + 20_000
    while (!future.isDone) {
      check(System.currentTimeMillis() < deadline) { "the promise did not settle" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    try {
      return future.get()
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }
}
