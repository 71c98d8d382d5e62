// Stand-in for the part of React Native + Expo that loads a native module: reads expo-module.config.json,
// creates each listed module with an AppContext, calls its functions and constants by name, creates its
// views in an Activity window, hands declared events to `javaScript`, and runs OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ViewDefinition
import java.io.File
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * Keys modules by instance and views by a weak map so that emit can find the sender's declared
 * events; each lookup by name takes the first match and throws when none matches, and a view's
 * functions get the view as their first argument.
 */
class ExpoHost(
  application: Context,
  private val javaScript: (source: String, event: String, body: Map<String, Any?>?) -> Unit,
  config: File = File("expo-module.config.json"),
) {
  private val appContext = AppContext(application, this)
  private val modules: Map<Module, ModuleDefinition>
  private val views = WeakHashMap<View, ViewDefinition<*>>()

  init {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).associate { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module to module.definition()
    }
  }

  private fun definition(name: String) = modules.values.first { it.name == name }

  fun constant(module: String, name: String) = definition(module).constants.getValue(name)()

  fun call(module: String, function: String, vararg args: Any?) = definition(module).functions.getValue(function)(args.toList())

  fun createView(module: String, name: String, activity: Activity): View {
    val definition = definition(module).views.first { it.type.simpleName == name }
    val view = definition.type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(activity, appContext)
    views[view] = definition
    activity.addContentView(view, ViewGroup.LayoutParams(-1, -1))
    return view
  }

  fun callView(view: View, function: String, vararg args: Any?) = views.getValue(view).functions.getValue(function)(listOf(view, *args))

  fun destroy() = modules.values.forEach { it.onDestroy() }

  internal fun emit(source: Any, event: String, body: Map<String, Any?>?) {
    val declared = modules[source]?.events ?: views[source]?.events
    if (declared != null && event in declared) javaScript(modules[source]?.name ?: source.javaClass.simpleName, event, body)
  }
}
