package com.tortanex.zuku.host

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object ArgTypeNullableDouble11 : () -> KType {
  /**
   * Declares an optional number, so JS may omit it or pass null.
   */
  override fun invoke(): KType = typeOf<Double?>()
}
