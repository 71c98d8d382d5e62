package com.tortanex.zuku.host

/**
 * Casts the JS arguments, validates the optional size and forwards them to [ZukuBytes.open].
 */
private class OpenFunction : (Array<Any?>) -> Any? {
  /**
   * Arguments are positional: url, size, etag, ticket, bearer.
   */
  override fun invoke(args: Array<Any?>): Any? {
    val url = args[0] as String
    // A null size stays null and skips validation entirely.
    val sizeArg = args[1] as Double?
    val etag = args[2] as String?
    val ticket = args[3] as String?
    val bearer = args[4] as String?
    val size: Long? = sizeArg?.let { d ->
      require(d.isFinite() && d >= 0 && d <= 4294967295.0 && d % 1.0 == 0.0) { "SIZE_INVALID" }
      // The conversion is exact because only whole numbers from 0 to 4294967295 (2^32 - 1) pass
      // the check, so 1024.0 becomes 1024, while 1.5, -1 or NaN fail with SIZE_INVALID.
      d.toLong()
    }
    return ZukuBytes.open(url, size, etag, ticket, bearer)
  }
}
