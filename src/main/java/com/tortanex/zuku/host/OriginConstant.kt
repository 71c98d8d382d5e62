/*
 * Returns `ZukuNetwork.origin`, evaluating the property again on each invocation rather than
 * caching it.
 */
package com.tortanex.zuku.host

private class OriginConstant : () -> Any? {
  override fun invoke(): Any? = ZukuNetwork.origin
}
