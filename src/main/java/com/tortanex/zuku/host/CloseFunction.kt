package com.tortanex.zuku.host

/**
 * Casts the JS argument and forwards it to [ZukuBytes.close].
 */
private class CloseFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    // The source id is the only argument read.
    val id = args[0] as String
    return ZukuBytes.close(id)
  }
}
