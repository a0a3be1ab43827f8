/*
 * Stand-in for the Expo modules host API (expo-modules-core), the host program that loads these
 * modules. The real package is Gradle-built Kotlin and C++ (JSI) source that needs the React Native
 * runtime, so Maven can't build it and a JVM can't run it. This keeps only what the two modules
 * call; the host that creates the modules hands in the contexts and receives their events.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  /** Where the host receives each module event. */
  val onEvent: (module: Module, name: String, body: Map<String, Any?>) -> Unit,
)
