package com.tortanex.zuku.host

private class RotateBearerFunction : (Array<Any?>) -> Unit {
  /**
   * Arguments are positional, with the old bearer first and the next one second.
   */
  override fun invoke(args: Array<Any?>) {
    val old = args[0] as String
    val next = args[1] as String
    return ZukuBytes.rotateBearer(old, next)
  }
}
