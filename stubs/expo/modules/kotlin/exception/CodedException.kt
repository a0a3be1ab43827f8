/* Stand-in for the Expo modules host API: see expo/modules/kotlin/AppContext.kt. */
package expo.modules.kotlin.exception

/** A rejection that JavaScript sees with its code and message. */
open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
