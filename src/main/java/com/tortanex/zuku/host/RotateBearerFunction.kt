package com.tortanex.zuku.host

private class RotateBearerFunction : (Array<Any?>) -> Unit {
  /**
   * Arguments are positional, with the new bearer first and expiresAt second.
   */
  override fun invoke(args: Array<Any?>) {
    val bearer = args[0] as String
    val expiresAt = args[1] as String
    return ZukuBytes.rotateBearer(bearer, expiresAt)
  }
}
