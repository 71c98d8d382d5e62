package com.tortanex.zuku.host

/**
 * Casts the JS arguments and forwards the route to [ZukuAppHostView.navigate].
 */
private class NavigateFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    // The view comes first and the route second, matching the declared types.
    val view = args[0] as ZukuAppHostView
    val route = args[1] as String
    return view.navigate(route)
  }
}
