// Stand-in for Expo's Module base class (expo-modules-core), which needs React Native's native code:
// the host sets [appContext] and [eventListener], which receives every event the module sends.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  var appContext = AppContext(null)
  var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventListener(name, body)
}
