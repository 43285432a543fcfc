// Stand-in for Expo's module definition DSL (expo.modules.kotlin.modules), as this app's module
// uses it. Each function keeps its parameter types, so that JS values can be converted to them.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(
  val async: Boolean,
  val parameterTypes: List<KType>,
  val body: (Array<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val onStartObserving: Map<String, () -> Unit>,
  val onStopObserving: Map<String, () -> Unit>,
  val onDestroy: List<() -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, FunctionDefinition>()
  private val onStartObserving = mutableMapOf<String, () -> Unit>()
  private val onStopObserving = mutableMapOf<String, () -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** Every event may be sent here; the names need no bookkeeping. */
  fun Events(vararg names: String) {}

  fun OnStartObserving(eventName: String, body: () -> Unit) {
    onStartObserving[eventName] = body
  }

  fun OnStopObserving(eventName: String, body: () -> Unit) {
    onStopObserving[eventName] = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  @PublishedApi
  internal fun register(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  fun Function(name: String, body: () -> Any?) = register(name, false, emptyList()) { body() }

  /**
   * This stub has only the zero- and one-argument Function forms, while Expo's module DSL also
   * declares Function overloads that take several parameters.
   */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    register(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  /**
   * This stub has no three-argument AsyncFunction, unlike Expo's module DSL, which offers
   * AsyncFunction for every arity from zero up to this one and beyond.
   */
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = register(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = register(
    name,
    true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R,
  ) = register(
    name,
    true,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }

  internal fun build() =
    ModuleDefinitionData(name, functions.toMap(), onStartObserving.toMap(), onStopObserving.toMap(), onDestroy.toList())
}
