/*
 * Returns the reflected `KType` of non-null `Int` on every invocation, via `typeOf`.
 */
package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ReadLengthType : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
