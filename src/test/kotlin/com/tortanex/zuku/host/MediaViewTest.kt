/*
 * Drives ZukuMediaView. The player page loads from the engine assets, and only that tree is
 * served. A configure message is held back until the player posts ready, and player messages reach
 * JavaScript as onMessage. configure and respond are checked for prefix, op and size. Range reads
 * are served only for the handle bound by configure, which detaching the view then closes.
 */
package com.tortanex.zuku.host

import android.view.ViewGroup
import androidx.webkit.WebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import server.ApiServer

class MediaViewTest : HostTest() {
  private val view = lazy { view("ZukuMediaView") }
  private val web get() = Page.web(view.value)
  /**
   * The message that the player page sends once it can take its configuration.
   */
  private val ready = """{"prefix":"zuku:zwf-player/1","op":"ready"}"""

  private fun config(handle: String) = JSONObject().put("prefix", "zuku:zwf-player/1").put("op", "init").put("handle", handle)

  /**
   * Runs the main looper's posted work first, then returns the last script run in the WebView, or
   * null if none has run.
   */
  private fun posted(): String? = Page.idle().let { shadowOf(web).lastEvaluatedJavascript }

  @Test
  fun playerLoadsFromEngineAssets() {
    assertEquals("${Page.ORIGIN}/engine/media/player.html", shadowOf(web).lastLoadedUrl)
    assertTrue("zuku:zwf-player/1" in Page.fetch(view.value, "/engine/media/player.html")!!.data.readBytes().decodeToString())
    // Unlike the host view, anything outside the engine tree gets 403, index.html included.
    assertEquals(listOf(403, 403, 403), listOf("/index.html", "/engine/../zuku/host-bridge.js", "/engine/a\\b").map { Page.fetch(view.value, it)!!.statusCode })
    // Another engine page is blocked, and only player.html may load.
    assertEquals(listOf(true, false), listOf("${Page.ORIGIN}/engine/other.html", "${Page.ORIGIN}/engine/media/player.html").map { Page.client(view.value).shouldOverrideUrlLoading(web, Page.request(it)) })
  }

  @Test
  fun configureReachesPageOnceReady() {
    val source = open()
    host.callView(view.value, "configure", config(source).toString())
    // Nothing is posted before the player is ready.
    assertNull(posted())
    WebViewCompat.postFromPage(web, "ZukuPlayer", ready, Page.ORIGIN)
    // Once ready, the held configuration is posted as window.postMessage with the page's origin as
    // target.
    assertEquals("window.postMessage(${config(source)},'${Page.ORIGIN}');", posted())
    // The ready message also reaches JavaScript, as onMessage.
    assertEquals(listOf(Triple("ZukuMediaView", "onMessage", mapOf("payload" to ready))), events)
    // Refused: a wrong prefix, an op other than init, a handle that is not an open one, and a
    // message padded past 65536 characters.
    for (bad in listOf(config(source).put("prefix", "other"), config(source).put("op", "ready"), config("short"), config(source).put("pad", "x".repeat(65536)))) {
      assertTrue(refusal { host.callView(view.value, "configure", bad.toString()) } != null)
    }
    // The bound handle still serves data after those refusals.
    assertArrayEquals(ApiServer.file.copyOf(4), Page.fetch(view.value, "/__range/$source/0/4")!!.data.readBytes())
  }

  @Test
  fun pageMessagesReachJavaScript() {
    // Valid JSON reaches JavaScript; text that is not JSON and a subframe post are both dropped.
    WebViewCompat.postFromPage(web, "ZukuPlayer", """{"prefix":"zuku:zwf-range/1","op":"request"}""", Page.ORIGIN)
    WebViewCompat.postFromPage(web, "ZukuPlayer", "not json", Page.ORIGIN)
    WebViewCompat.postFromPage(web, "ZukuPlayer", ready, Page.ORIGIN, isMainFrame = false)
    assertEquals(listOf("""{"prefix":"zuku:zwf-range/1","op":"request"}"""), events.map { it.third!!["payload"] })
  }

  @Test
  fun respondPostsResults() {
    val result = JSONObject().put("prefix", "zuku:zwf-range/1").put("op", "result").put("id", 3)
    host.callView(view.value, "respond", result.toString())
    assertEquals("window.postMessage($result,'${Page.ORIGIN}');", posted())
    // respond refuses the player prefix, the init op, and a message padded past 512 KiB.
    for (bad in listOf(JSONObject(result.toString()).put("prefix", "zuku:zwf-player/1"), JSONObject(result.toString()).put("op", "init"), JSONObject(result.toString()).put("pad", "x".repeat(512 * 1024)))) {
      assertTrue(refusal { host.callView(view.value, "respond", bad.toString()) } != null)
    }
  }

  @Test
  fun rangeServesBoundHandleAndDetachCloses() {
    val source = open()
    val other = open()
    host.callView(view.value, "configure", config(source).toString())
    val range = Page.fetch(view.value, "/__range/$source/100/16")!!
    assertEquals(206, range.statusCode)
    // Sixteen bytes from offset 100 give an inclusive Content-Range of 100-115.
    assertEquals(listOf("bytes 100-115/${ApiServer.file.size}", ApiServer.etag()), listOf(range.responseHeaders["Content-Range"], range.responseHeaders["ETag"]))
    assertArrayEquals(ApiServer.file.copyOfRange(100, 116), range.data.readBytes())
    // A handle that is open but not bound to this view gets 403.
    assertEquals(403, Page.fetch(view.value, "/__range/$other/0/16")!!.statusCode)
    (view.value.parent as ViewGroup).removeView(view.value)
    assertEquals("SOURCE_CLOSED", refusal { call("byteRead", source, 0.0, 8.0) })
    // Detaching closes only the bound source; the other one still reads.
    assertEquals(8, (call("byteRead", other, 0.0, 8.0) as ByteArray).size)
  }
}
