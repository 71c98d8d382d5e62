/*
 * Returns the reflected `KType` of non-null `String` on every invocation, via `typeOf`.
 */
package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object RespondMessageType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
