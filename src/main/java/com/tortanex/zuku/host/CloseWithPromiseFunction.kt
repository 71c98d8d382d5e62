/*
 * Casts the first argument to a `String` id, calls `ZukuBytes.close`, then resolves the promise
 * with null.
 */
package com.tortanex.zuku.host

import expo.modules.kotlin.Promise

private class CloseWithPromiseFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val id = args[0] as String
    ZukuBytes.close(id)
    promise.resolve(null)
  }
}
