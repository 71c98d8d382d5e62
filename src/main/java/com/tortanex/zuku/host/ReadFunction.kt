package com.tortanex.zuku.host

/**
 * Casts the JS arguments, validates the offset and forwards them to [ZukuBytes.read].
 */
private class ReadFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    // Converting to Int drops any fraction, so 3.7 becomes 3.
    val length = (args[2] as Number).toInt()
    val offsetArg = (args[1] as Number).toDouble()
    val id = args[0] as String
    val offset: Long = run {
      // Only whole, non-negative values below 2^63 are accepted, so converting to Long never
      // clamps. For example, 4096.0 gives offset 4096, while 2.5 or -1 fail with RANGE_INVALID.
      require(offsetArg.isFinite() && offsetArg >= 0 && offsetArg < 9.2233720368547758E18 && offsetArg % 1.0 == 0.0) { "RANGE_INVALID" }
      offsetArg.toLong()
    }
    return ZukuBytes.read(id, offset, length)
  }
}
