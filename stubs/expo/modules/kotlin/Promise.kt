// Stand-in for Expo's Promise (expo-modules-core): the host reads the outcome from [result];
// a rejection completes it with a [Rejection] that keeps the code.
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

class Promise {
  val result = CompletableFuture<Any?>()

  fun resolve(value: Any?) {
    result.complete(value)
  }

  fun reject(code: String, message: String, cause: Throwable?) {
    result.completeExceptionally(Rejection(code, message, cause))
  }
}

class Rejection(val code: String, message: String, cause: Throwable?) : Exception(message, cause)
