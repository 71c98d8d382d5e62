// Stand-in for Expo's view event delegate (React Native + Expo can't be built here): the event is named by
// the property, and the stand-in host hands it to JavaScript when the view's definition declares it.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { thisRef.appContext.host.emit(thisRef, property.name, it) }
}
