/*
 * Decides which URIs and requests the host allows; the constant qa switches between a local HTTP
 * origin on port 31610 and the production HTTPS origin.
 */
package com.tortanex.zuku.host

import java.net.URI

internal object ZukuNetwork {
  val qa = false
  val origin = if (qa)"http://127.0.0.1:31610" else "https://www.tortanex.com"
  private val paths=setOf("/agents/v1/status","/.well-known/zuku-agent-policy","/LEGAL_AGENT.MD","/LEGAL_AGENT.EN.MD","/legal/constitution.md","/legal/constitution.en.md")

  /**
   * Requires the origin's scheme and host, the allowed port, no user info, fragment, '%' or "..",
   * and a path under /api/v1/ or in paths.
   */
  fun validApi(uri: URI) = uri.scheme == URI(origin).scheme && uri.host == URI(origin).host &&
      (if (qa) uri.port == 31610 else uri.port == -1 || uri.port == 443) &&
      uri.rawUserInfo == null && uri.fragment == null && '%' !in uri.rawPath &&
      ".." !in uri.rawPath && (uri.rawPath.startsWith("/api/v1/") || uri.rawPath in paths)

  /**
   * Outside qa this does nothing. Otherwise it throws unless every header is accept or
   * content-type and the call is a GET to a listed path or a POST to playback-session.
   */
  fun validateQaRequest(uri: URI, method: String, headers: Set<String>) {
    if (!qa) return
    require(headers.all { it.lowercase() in setOf("accept", "content-type") }) { "QA_CREDENTIALS_FORBIDDEN" }
    val api = uri.rawPath in paths ||
      uri.rawPath in setOf(
        "/api/v1/jump/games",
        "/api/v1/jump/games/zuku_stage_owned",
        "/api/v1/search",
        "/api/v1/contents/zuku_stage_owned/rights"
      )
    require(
      (method == "GET" && api) ||
        (method == "POST" && uri.rawPath == "/api/v1/contents/zuku_stage_owned/playback-session")
    ) { "QA_PATH_FORBIDDEN" }
  }

  fun validSource(uri: URI): Boolean {
    if (qa) {
      return validApi(uri) &&
        uri.rawPath == "/api/v1/contents/zuku_stage_owned/playback-bytes" &&
        uri.rawQuery == null
    }
    // Outside qa, any HTTPS URI on the three listed hosts is accepted, and its path is not
    // checked.
    return uri.scheme == "https" && uri.host in setOf("www.tortanex.com", "cdn.tortanex.com", "api.tortanex.com") &&
      (uri.port == -1 || uri.port == 443) && uri.rawUserInfo == null && uri.fragment == null
  }
}
