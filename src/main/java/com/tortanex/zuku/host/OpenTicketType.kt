/*
 * Returns the reflected `KType` of nullable `String` on every invocation, via `typeOf`.
 */
package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object OpenTicketType : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
