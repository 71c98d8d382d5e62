package com.tortanex.zuku.host;

public final class R {
  private R() {}
}
