/*
 * Ignores every passed argument and calls `ZukuBytes.reset`, returning its `Unit` result.
 */
package com.tortanex.zuku.host

private class ResetFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    return ZukuBytes.reset()
  }
}
