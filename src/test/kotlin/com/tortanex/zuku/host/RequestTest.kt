/*
 * Checks the request function. It reads the constants, then confirms that API calls reach
 * ApiServer, which echoes them back as JSON, with their method, path, query, body and headers as
 * sent. It covers the rules on host, headers, methods and body size, and the refusals for
 * redirects, mismatched content types and oversized replies. It also checks cancellation, both by
 * requestId and by destroying the host.
 */
package com.tortanex.zuku.host

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import server.ApiServer

class RequestTest : HostTest() {
  private val api = "https://www.tortanex.com/api/v1"

  /**
   * A null body goes out as JSON null, and the returned string is parsed to reach status,
   * contentType and body.
   */
  private fun request(url: String, method: String = "GET", body: String? = null, headers: JSONObject = JSONObject(), requestId: String = id()) =
    JSONObject(call("request", JSONObject().put("requestId", requestId).put("url", url).put("method", method).put("body", body ?: JSONObject.NULL).put("headers", headers).toString()) as String)

  @Test
  fun loadsFromConfigWithConstants() {
    assertEquals("https://www.tortanex.com", host.constant("ZukuAppHost", "apiOrigin"))
    assertEquals(false, host.constant("ZukuAppHost", "qaBuild"))
  }

  @Test
  fun requestReachesApiAsSent() {
    for (method in listOf("GET", "POST", "PUT", "PATCH", "DELETE")) {
      val body = if (method == "GET") null else """{"m":"$method"}"""
      val headers = JSONObject().put("Authorization", "Bearer t").put("x-zuku-native-request-id", "n1")
      val result = request("$api/contents/7?view=full", method, body, headers)
      assertEquals(200, result.getInt("status"))
      assertEquals("application/json", result.getString("contentType"))
      val echo = JSONObject(result.getString("body"))
      // The echoed body is an empty string when none was sent.
      assertEquals(listOf(method, "/api/v1/contents/7", "view=full", body.orEmpty(), "Bearer t", "n1"),
        listOf(echo.getString("method"), echo.getString("path"), echo.getString("query"), echo.getString("body"), echo.getJSONObject("headers").getString("authorization"), echo.getJSONObject("headers").getString("x-zuku-native-request-id")))
    }
    val capabilities = request("$api/contents", "POST", "{}", JSONObject().put("x-zuku-capabilities", "range"))
    assertEquals("range", JSONObject(capabilities.getString("body")).getJSONObject("headers").getString("x-zuku-capabilities"))
    val document = request("https://www.tortanex.com/legal/constitution.md", headers = JSONObject().put("Accept", "text/markdown"))
    assertEquals("text/markdown", document.getString("contentType"))
  }

  @Test
  fun requestRulesRefuse() {
    assertEquals("API_PATH_INVALID", refusal { request("https://example.org/api/v1/contents") })
    // userinfo in the URL is refused even though the host matches.
    assertEquals("API_PATH_INVALID", refusal { request("https://user@www.tortanex.com/api/v1/contents") })
    val failed = "Failed requirement."
    // The following refusals fail a requirement and give the generic message: a Cookie header, the
    // capabilities header on PUT, a POST to a document path, and Authorization on a document path.
    assertEquals(failed, refusal { request("$api/contents", headers = JSONObject().put("Cookie", "a=b")) })
    assertEquals(failed, refusal { request("$api/contents", "PUT", "{}", JSONObject().put("x-zuku-capabilities", "range")) })
    assertEquals(failed, refusal { request("https://www.tortanex.com/legal/constitution.md", "POST", "{}") })
    assertEquals(failed, refusal { request("https://www.tortanex.com/legal/constitution.md", headers = JSONObject().put("Authorization", "x")) })
    // Body limits depend on the method: PUT is refused above 65536 characters, while POST accepts
    // 65537 and is refused only above 2097152.
    assertEquals(failed, refusal { request("$api/contents", "PUT", "x".repeat(65537)) })
    assertEquals(200, request("$api/contents", "POST", "x".repeat(65537)).getInt("status"))
    assertEquals(failed, refusal { request("$api/contents", "POST", "x".repeat(2097153)) })
  }

  @Test
  fun replyRulesRefuse() {
    // A redirect is refused instead of being followed.
    ApiServer.faults += MockResponse().setResponseCode(302).setHeader("Location", "https://example.org/")
    assertEquals("REDIRECT_FORBIDDEN", refusal { request("$api/contents") })
    // The echo replies as application/json, which does not fit an Accept of text/plain.
    assertEquals("INVALID_RESPONSE", refusal { request("$api/contents", headers = JSONObject().put("Accept", "text/plain")) })
    // 262145 characters is one more than the 262144-byte reply limit.
    ApiServer.faults += MockResponse().setHeader("Content-Type", "application/json").setBody("x".repeat(262145))
    assertEquals("RESPONSE_LIMIT", refusal { request("$api/contents") })
  }

  /** A request whose reply the server holds back for 5 seconds; its outcome is the error it ends with. */
  private fun heldRequest(requestId: String): Future<String?> {
    // The next request receives this delayed reply.
    ApiServer.faults += MockResponse().setHeadersDelay(5, TimeUnit.SECONDS)
    val outcome = Executors.newSingleThreadExecutor().submit<String?> { refusal { request("$api/search", requestId = requestId) } }
    // Waits until the server has the request, so a cancel that follows hits a running call.
    assertNotNull(ApiServer.server.takeRequest(5, TimeUnit.SECONDS))
    return outcome
  }

  @Test
  fun cancelRequestAbortsRunningRequest() {
    val requestId = id()
    val outcome = heldRequest(requestId)
    call("cancelRequest", requestId)
    // The error message has to mention cancel, in any letter case.
    assertTrue(outcome.get(3, TimeUnit.SECONDS)!!.contains("CANCEL", ignoreCase = true))
  }

  @Test
  fun onDestroyCancelsCallsAndClosesSources() {
    val source = open()
    val outcome = heldRequest(id())
    // No cancelRequest is made; destroy alone has to end the call and close the source.
    host.destroy()
    assertTrue(outcome.get(3, TimeUnit.SECONDS)!!.contains("CANCEL", ignoreCase = true))
    assertEquals("SOURCE_CLOSED", refusal { call("byteRead", source, 0.0, 8.0) })
  }
}
