/*
 * Returns the reflected `KType` of `ZukuAppHostView` on every invocation, via `typeOf`.
 */
package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NavigateViewType : () -> KType {
  override fun invoke(): KType = typeOf<ZukuAppHostView>()
}
