// Stand-in for Expo's module definition DSL (expo-modules-core), which needs React Native's native
// code: it records the functions a module declares, and lets the host call them by name and run
// OnDestroy as Expo's runtime would.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = HashMap<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  fun <P0, P1, P2, P3, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, Promise) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as Promise) }
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // A member extension, so that a lambda without parameters resolves to the member above first.
  fun <P0, R> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { a -> body(a[0] as P0) }
  }

  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** The host's side: calls the function [name] with [args] as the app's JavaScript would. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  fun callAsync(name: String, vararg args: Any?): Promise = Promise().also { call(name, *args, it) }

  fun destroy() = onDestroy()
}
