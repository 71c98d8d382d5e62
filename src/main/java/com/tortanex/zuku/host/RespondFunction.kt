package com.tortanex.zuku.host

/**
 * Casts the JS arguments and forwards the message to [ZukuAppHostView.respond].
 */
private class RespondFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    // The view comes first and the message second, matching the declared types.
    val view = args[0] as ZukuAppHostView
    val message = args[1] as String
    return view.respond(message)
  }
}
