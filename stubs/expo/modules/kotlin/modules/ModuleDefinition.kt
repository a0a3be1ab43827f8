/* Stand-in for the Expo modules host API: see expo/modules/kotlin/AppContext.kt. */
package expo.modules.kotlin.modules

/** What a module declares: its name, its events and its functions by name. */
class ModuleDefinitionData(
  val name: String,
  val eventNames: List<String>,
  private val functions: Map<String, (Any?) -> Any?>,
) {
  /** Calls a function as JavaScript does; a thrown exception is the call's rejection. */
  fun call(function: String, arg: Any? = null): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
    return body(arg)
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (Any?) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { arg -> body(arg as P0) }
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap())
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
