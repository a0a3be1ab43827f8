/* Stand-in for the Expo modules host API: see expo/modules/kotlin/AppContext.kt. */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it calls any function. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.onEvent(this, name, body)
  }
}
