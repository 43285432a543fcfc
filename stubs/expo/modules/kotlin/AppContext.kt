// Stand-in for Expo's AppContext (expo.modules.kotlin), owned by the React host stand-in: it creates
// each listed module once, tracks the current activity, and is the JS side's way in: function
// calls with their arguments converted to the declared types, and event listeners.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import expo.modules.core.interfaces.ActivityProvider
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KType

class AppContext(context: Context, moduleClasses: List<Class<out Module>>) {
  private val react = ReactContext(context.applicationContext)

  val reactContext: Context?
    get() = react

  @Volatile
  var currentActivity: Activity? = null
    private set

  @Volatile
  var activityProvider: ActivityProvider? = null
    private set

  private val modules: Map<Module, ModuleDefinitionData> =
    moduleClasses.associate { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.host = this
      module to module.definition()
    }

  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()

  private fun module(name: String): Module = modules.entries.first { it.value.name == name }.key

  private fun definition(name: String) = modules.getValue(module(name))

  internal fun onHostResume(activity: Activity) {
    currentActivity = activity
    react.currentActivity = activity
    activityProvider =
      object : ActivityProvider {
        override val currentActivity: Activity? = activity
      }
  }

  internal fun onHostDestroy(activity: Activity) {
    if (currentActivity !== activity) return
    currentActivity = null
    react.currentActivity = null
    activityProvider = null
  }

  internal fun onDestroy() = modules.values.forEach { definition -> definition.onDestroy.forEach { it() } }

  /**
   * Calls a module function as JS does: a Function's value is returned, an AsyncFunction's comes as
   * a future that a rejection completes with a [CodedException].
   */
  fun call(moduleName: String, functionName: String, args: List<Any?>): Any? {
    val function = definition(moduleName).functions[functionName] ?: throw IllegalArgumentException("no function $functionName")
    val takesPromise = function.parameterTypes.lastOrNull()?.classifier == Promise::class
    val jsTypes = if (takesPromise) function.parameterTypes.dropLast(1) else function.parameterTypes
    require(args.size == jsTypes.size) { "$functionName takes ${jsTypes.size} arguments" }
    val converted = args.zip(jsTypes) { value, type -> convert(value, type) }
    if (!function.async) return function.body(converted.toTypedArray()).takeUnless { it is Unit }
    val future = CompletableFuture<Any?>()
    val promise =
      object : Promise {
        override fun resolve(value: Any?) {
          future.complete(value)
        }

        override fun reject(code: String, message: String?, cause: Throwable?) {
          future.completeExceptionally(CodedException(code, message, cause))
        }
      }
    try {
      val result = function.body((if (takesPromise) converted + promise else converted).toTypedArray())
      if (!takesPromise) promise.resolve(result.takeUnless { it is Unit })
    } catch (error: Throwable) {
      promise.reject((error as? CodedException)?.code ?: "ERR_UNEXPECTED", error.message, error)
    }
    return future
  }

  private fun convert(value: Any?, type: KType): Any? =
    when (type.classifier) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      ByteArray::class -> (value as List<*>).let { list -> ByteArray(list.size) { (list[it] as Number).toByte() } }
      else -> value
    }

  /** Adds a JS listener; the event's first listener starts the module's observation of it. */
  fun addListener(moduleName: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val list = listeners.getOrPut("$moduleName.$event") { CopyOnWriteArrayList() }
    list += listener
    if (list.size == 1) definition(moduleName).onStartObserving[event]?.invoke()
  }

  /** Removes a JS listener; removing the event's last one stops the module's observation of it. */
  fun removeListener(moduleName: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    val list = listeners["$moduleName.$event"] ?: return
    if (list.remove(listener) && list.isEmpty()) definition(moduleName).onStopObserving[event]?.invoke()
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    listeners["${modules.getValue(module).name}.$event"]?.forEach { it(body) }
  }
}
