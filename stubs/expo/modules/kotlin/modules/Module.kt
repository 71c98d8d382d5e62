// Stand-in for Expo's Module and its definition DSL (React Native + Expo can't be built here): records what
// a module declares, for the stand-in host, with the function arities that the module uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.host.emit(this, name, body)
}

open class Definition {
  val events = mutableSetOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Events(vararg names: String) {
    events += names
  }

  /**
   * Runs the body at once on the caller's thread; Expo runs it asynchronously and returns a
   * promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { body(arg(it, 0)) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = { body(arg(it, 0), arg(it, 1)) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> Any?) {
    functions[name] = { body(arg(it, 0), arg(it, 1), arg(it, 2), arg(it, 3), arg(it, 4)) }
  }

  /** JavaScript numbers arrive as Double, and are converted to the Int or Double that the function declares. */
  inline fun <reified T> arg(args: List<Any?>, index: Int): T {
    val value = args.getOrNull(index)
    return (if (value is Number && typeOf<T>().classifier == Int::class) value.toInt() else if (value is Number) value.toDouble() else value) as T
  }
}

class ViewDefinition<T : android.view.View>(val type: KClass<T>) : Definition()

class ModuleDefinition(block: ModuleDefinition.() -> Unit) : Definition() {
  var name = ""
  val constants = mutableMapOf<String, () -> Any?>()
  val views = mutableListOf<ViewDefinition<*>>()
  var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <T : android.view.View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    views += ViewDefinition(type).apply(block)
  }
}
