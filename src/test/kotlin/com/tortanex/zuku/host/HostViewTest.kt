/*
 * Drives ZukuAppHostView through its WebViewClient and its WebViewCompat listener. It covers asset
 * serving with its path checks, which URLs the view keeps, the page-to-host request channel with
 * its one-reply rule, navigate, and range reads. It also checks that detaching the view drops
 * replies and closes sources.
 */
package com.tortanex.zuku.host

import android.view.ViewGroup
import androidx.webkit.WebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import server.ApiServer

class HostViewTest : HostTest() {
  private val view = lazy { view("ZukuAppHostView") }
  private val web get() = Page.web(view.value)

  private fun ask(requestId: String = id()) = JSONObject().put("requestId", requestId).put("op", "session").toString()

  /**
   * The payloads of onHostRequest events, which are the page messages that the host passed on to
   * JavaScript.
   */
  private fun requests() = events.filter { it.second == "onHostRequest" }.map { it.third!!["payload"] }

  @Test
  fun pageLoadsAssetsAndBridge() {
    assertEquals("${Page.ORIGIN}/", shadowOf(web).lastLoadedUrl)
    val bridge = WebViewCompat.documentStartScripts(web, Page.ORIGIN).single()
    // The bridge script has its platform placeholder replaced with 'android'.
    assertTrue("platform: 'android'" in bridge && "__ZUKU_PLATFORM__" !in bridge)
    // App routes such as /library/7 also get the HTML page.
    for (path in listOf("/", "/library/7", "/index.html")) {
      val page = Page.fetch(view.value, path)!!
      assertEquals(listOf(200, "text/html"), listOf(page.statusCode, page.mimeType))
      assertTrue(page.data.readBytes().decodeToString().startsWith("<!doctype html>"))
    }
    // A path that climbs with .. or holds a backslash gets 403, while a well-formed asset that
    // does not exist gets 404.
    assertEquals(listOf(403, 403, 404), listOf("/../zuku/host-bridge.js", "/a\\b.js", "/assets/missing.js").map { Page.fetch(view.value, it)!!.statusCode })
    // true means the WebView is kept from loading the URL: another origin is blocked, and a route
    // on the page's own origin is not.
    assertEquals(listOf(true, false), listOf("https://example.org/", "${Page.ORIGIN}/library").map { Page.client(view.value).shouldOverrideUrlLoading(web, Page.request(it)) })
    Page.client(view.value).onPageFinished(web, "${Page.ORIGIN}/")
    assertEquals(Triple("ZukuAppHostView", "onLoaded", mapOf("url" to "${Page.ORIGIN}/")), events.single())
  }

  @Test
  fun hostRequestIsAnsweredOnce() {
    val message = ask()
    WebViewCompat.postFromPage(web, "ZukuHost", message, Page.ORIGIN)
    assertEquals(listOf(message), requests())
    val reply = JSONObject(message).put("ok", true).toString()
    host.callView(view.value, "respond", reply)
    // The second reply to the same requestId is dropped, so the page receives exactly one.
    host.callView(view.value, "respond", reply)
    Page.idle()
    assertEquals(listOf(reply), WebViewCompat.receivedByPage(web))
  }

  @Test
  fun pageMessagesAreDropped() {
    // A subframe post, a requestId that is not a UUID, and a message padded past 65536 characters
    // are each dropped without reaching JavaScript.
    WebViewCompat.postFromPage(web, "ZukuHost", ask(), Page.ORIGIN, isMainFrame = false)
    WebViewCompat.postFromPage(web, "ZukuHost", ask("not-a-uuid"), Page.ORIGIN)
    WebViewCompat.postFromPage(web, "ZukuHost", JSONObject(ask()).put("pad", "x".repeat(65536)).toString(), Page.ORIGIN)
    assertEquals(0, requests().size)
    // None of these is answered, so only 16 are passed on and the 17th is dropped.
    repeat(17) { WebViewCompat.postFromPage(web, "ZukuHost", ask(), Page.ORIGIN) }
    assertEquals(16, requests().size)
  }

  @Test
  fun navigatePushesRoute() {
    host.callView(view.value, "navigate", "/library")
    Page.idle()
    assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("history.pushState({},'',\"\\/library\")"))
    // Both paths fail a requirement, which gives the generic message.
    for (path in listOf("library", "//example.org")) assertEquals("Failed requirement.", refusal { host.callView(view.value, "navigate", path) })
  }

  @Test
  fun rangeReadsAndDetach() {
    val source = open()
    assertArrayEquals(ApiServer.file.copyOf(8), Page.fetch(view.value, "/__range/$source/0/8")!!.data.readBytes())
    // A range path with no length segment gets 400 and a RANGE_FAILED body.
    val failed = Page.fetch(view.value, "/__range/$source/0")!!
    assertEquals(listOf(400, """{"error":"RANGE_FAILED"}"""), listOf(failed.statusCode, failed.data.readBytes().decodeToString()))
    val message = ask()
    WebViewCompat.postFromPage(web, "ZukuHost", message, Page.ORIGIN)
    (view.value.parent as ViewGroup).removeView(view.value)
    host.callView(view.value, "respond", message)
    Page.idle()
    assertEquals(0, WebViewCompat.receivedByPage(web).size)
    assertEquals("SOURCE_CLOSED", refusal { call("byteRead", source, 0.0, 8.0) })
  }
}
