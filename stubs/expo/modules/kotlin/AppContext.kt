// Stand-in for Expo's AppContext and Promise (React Native + Expo can't be built here): only the members
// that the module calls, plus the link back to the stand-in host that delivers events to JavaScript.
package expo.modules.kotlin

import android.content.Context

class AppContext internal constructor(val reactContext: Context?, internal val host: ExpoHost)

/**
 * Only resolve here; Expo's Promise also has reject.
 */
interface Promise {
  fun resolve(value: Any?)
}
