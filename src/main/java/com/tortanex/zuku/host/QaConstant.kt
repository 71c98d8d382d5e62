/*
 * Returns `ZukuNetwork.qa`, evaluating the property again on each invocation rather than caching
 * it.
 */
package com.tortanex.zuku.host

private class QaConstant : () -> Any? {
  override fun invoke(): Any? = ZukuNetwork.qa
}
