/*
 * Returns the reflected `KType` of nullable `Double` on every invocation, via `typeOf`.
 */
package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object OpenSizeType : () -> KType {
  override fun invoke(): KType = typeOf<Double?>()
}
