/*
 * Returns the reflected `KType` of non-null `Double` on every invocation, via `typeOf`.
 */
package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ReadOffsetType : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}
