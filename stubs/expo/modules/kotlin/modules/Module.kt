// Stand-in for Expo's Module (expo.modules.kotlin.modules): the AppContext that created the module
// and events sent to the JS listeners.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  internal var host: AppContext? = null

  val appContext: AppContext
    get() = host ?: throw IllegalStateException("The module is not attached to an AppContext.")

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) {
    @Suppress("DEPRECATION")
    sendEvent(name, body?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } })
  }

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.emit(this, name, body)
  }
}
