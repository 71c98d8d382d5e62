/*
 * Runs one scripted pass through the module's functions and both views, printing each result
 * instead of asserting anything. It starts ApiServer and builds an ExpoHost whose event callback
 * prints every event. It then calls request and cancelRequest, the byte source functions and
 * upload, and finally drives the two WebView-based views through Page and WebViewCompat. Order
 * matters in three places: ApiServer.bearer is switched together with byteRotateBearer, the held
 * request must reach the server before it is cancelled, and Page.idle must run after each callView
 * so that posted work reaches the page.
 */
package com.tortanex.zuku.host

import android.app.Activity
import androidx.webkit.WebViewCompat
import expo.modules.kotlin.ExpoHost
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer

/**
 * Does the host's part once, as the React Native app would: loads the module from expo-module.config.json
 * through the stand-in host, calls each job against the replacement server, plays the pages' side of the
 * two views, and prints what each call returns and what reaches JavaScript and the pages.
 */
@RunWith(RobolectricTestRunner::class)
class ZukuExample {
  /**
   * Module name passed to every host.call, host.constant and host.createView below.
   */
  private val module = "ZukuAppHost"
  private val cdn = "https://cdn.tortanex.com/media/sample.bin"

  /**
   * A ByteArray prints as space-separated two-digit lowercase hex, so bytes 0 and 255 become "00
   * ff"; any other value prints through its toString.
   */
  private fun show(label: String, value: Any?) = println("$label: ${if (value is ByteArray) value.joinToString(" ") { "%02x".format(it) } else value}")

  /**
   * Prints the message of whatever the block throws, or null when it returns normally, so a
   * refusal shows up as text instead of ending the run.
   */
  private fun refused(label: String, block: () -> Any?) = show("$label refused", runCatching(block).exceptionOrNull()?.message)

  /**
   * Request ids are random UUIDs in lowercase canonical form; UploadTest shows an uppercase id
   * being refused.
   */
  private fun id() = UUID.randomUUID().toString()

  @Test
  fun run() {
    ApiServer.start()
    val app = RuntimeEnvironment.getApplication()
    // The callback gets the source, the event name and the body of each event meant for
    // JavaScript, and here it only prints them.
    val host = ExpoHost(app, { source, event, body -> println("JavaScript got $source.$event $body") })
    show("apiOrigin", host.constant(module, "apiOrigin"))
    show("qaBuild", host.constant(module, "qaBuild"))

    // request and cancelRequest
    val post = JSONObject().put("requestId", id()).put("method", "POST").put("url", "https://www.tortanex.com/api/v1/contents")
      .put("headers", JSONObject().put("Content-Type", "application/json").put("x-zuku-capabilities", "range"))
      .put("body", """{"title":"Example"}""")
    // The POST carries a JSON body and x-zuku-capabilities; RequestTest shows that header accepted
    // on POST but refused on PUT.
    show("request POST /api/v1/contents", host.call(module, "request", post.toString()))
    val doc = JSONObject().put("requestId", id()).put("url", "https://www.tortanex.com/legal/constitution.md").put("headers", JSONObject().put("Accept", "text/markdown"))
    // A non-API path on the same origin, fetched with GET and an Accept of text/markdown;
    // RequestTest shows its reply's contentType as text/markdown.
    show("request GET /legal/constitution.md", host.call(module, "request", doc.toString()))
    // Reparses doc from its string so the original object is left unchanged, then swaps in a URL
    // on another host, which the call throws on.
    refused("request to another host") { host.call(module, "request", JSONObject(doc.toString()).put("url", "https://example.org/api/v1/contents").toString()) }
    // Queues a reply whose headers are held back for 5 seconds, so the next request stays in
    // flight long enough to be cancelled.
    ApiServer.faults += MockResponse().setHeadersDelay(5, TimeUnit.SECONDS)
    val held = JSONObject().put("requestId", id()).put("url", "https://www.tortanex.com/api/v1/search")
    var outcome: Result<Any?>? = null
    ApiServer.received()
    // The call blocks until the reply or the cancellation, so it runs on its own thread; outcome
    // ends up holding the value or the exception.
    val running = thread { outcome = runCatching { host.call(module, "request", held.toString()) } }
    // Waits up to 10 seconds until the server has the request, so cancelRequest below hits a call
    // that is already under way.
    ApiServer.server.takeRequest(10, TimeUnit.SECONDS)
    // Cancellation is keyed by the requestId that the held call was made with.
    host.call(module, "cancelRequest", held.getString("requestId"))
    running.join()
    // join above guarantees that outcome has been set before it is read.
    show("cancelled request", outcome!!.exceptionOrNull())

    // The byte source, with a bearer that the server requires and then rotates
    ApiServer.bearer = "shz_at_first"
    // The arguments are the URL, the expected total size as a Double, an ETag (null here), a
    // playback ticket and a bearer; the returned handle string names the source in later byte
    // calls.
    val source = host.call(module, "byteOpen", cdn, ApiServer.file.size.toDouble(), null, "ticket-1", "shz_at_first") as String
    show("byteOpen", source)
    // The offset and length cross as Doubles, the way JavaScript numbers arrive.
    show("byteRead 0+8 with shz_at_first", host.call(module, "byteRead", source, 0.0, 8.0))
    // Rotation names the old token and the new one; the server is switched right after, so the
    // next read succeeds only if the open source now sends the new bearer.
    host.call(module, "byteRotateBearer", "shz_at_first", "shz_at_second")
    ApiServer.bearer = "shz_at_second"
    show("byteRead 1000+8 after rotation", host.call(module, "byteRead", source, 1000.0, 8.0))
    // Keeps only the range, validator, authorization and ticket headers of the last request the
    // server saw, which is the read at offset 1000.
    show("server saw", ApiServer.received().last().headers.filter { (name) -> name.lowercase() in setOf("range", "if-range", "authorization", "x-zwf4-playback-ticket") })
    host.call(module, "byteClose", source)
    // BytesTest expects SOURCE_CLOSED for a read on a closed handle.
    refused("byteRead after byteClose") { host.call(module, "byteRead", source, 0.0, 8.0) }
    // Drops the server's bearer requirement so the calls that follow need no Authorization.
    ApiServer.bearer = null

    // upload, with its progress events
    val folder = File(app.cacheDir, "zuku-authoring").apply { mkdirs() }
    // 300 KiB whose bytes cycle through 0 to 255, placed in the zuku-authoring cache folder;
    // UploadTest shows files outside that folder refused.
    val clip = File(folder, "clip.bin").apply { writeBytes(ByteArray(300 * 1024) { it.toByte() }) }
    // size must equal the file's length, which UploadTest checks by sending one byte less; the
    // file itself is named by a file: URI.
    val upload = JSONObject().put("requestId", id()).put("url", "https://www.tortanex.com/api/v1/uploads").put("fileUri", clip.toURI().toString())
      .put("size", clip.length()).put("name", "clip.bin").put("mime", "application/octet-stream").put("headers", JSONObject().put("Authorization", "Bearer shz_at_example"))
    show("upload", host.call(module, "upload", upload.toString()))
    // A name containing a slash is refused, with UPLOAD_NAME_INVALID in UploadTest; the copy gets
    // a fresh requestId.
    refused("upload named a/b") { host.call(module, "upload", JSONObject(upload.toString()).put("requestId", id()).put("name", "a/b").toString()) }

    // The host view: the page loads, asks the host, gets its reply, navigates and reads a range
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The view is a ViewGroup whose first child is the WebView that Page.web returns.
    val view = host.createView(module, "ZukuAppHostView", activity)
    val web = Page.web(view)
    show("host view loaded", shadowOf(web).lastLoadedUrl)
    // Page.fetch runs the request through the view's WebViewClient; the first 40 characters are
    // printed with their newlines flattened.
    show("host page first bytes", Page.fetch(view, "/")!!.data.readBytes().decodeToString().take(40).replace("\n", " "))
    // single() requires exactly one document-start script for this origin; only its first two
    // lines are printed.
    show("host page document-start script", WebViewCompat.documentStartScripts(web, Page.ORIGIN).single().lines().take(2))
    // Called by hand because no page really loads; HostViewTest shows that this sends onLoaded to
    // JavaScript.
    Page.client(view).onPageFinished(web, "${Page.ORIGIN}/")
    val ask = JSONObject().put("requestId", id()).put("op", "session").toString()
    // Posts through the page's ZukuHost object; the host passes the message to JavaScript as an
    // onHostRequest event.
    WebViewCompat.postFromPage(web, "ZukuHost", ask, Page.ORIGIN)
    // The reply repeats the request's JSON with ok added; HostViewTest shows that a second reply
    // to the same requestId is not delivered.
    host.callView(view, "respond", JSONObject(ask).put("ok", true).toString())
    // The reply reaches receivedByPage only once the main looper has run its posted work.
    Page.idle()
    show("host page received", WebViewCompat.receivedByPage(web))
    // The path must start with exactly one slash; HostViewTest shows "library" and "//example.org"
    // refused.
    host.callView(view, "navigate", "/library")
    Page.idle()
    show("navigate ran", shadowOf(web).lastEvaluatedJavascript)
    // Opened with no size, ETag, ticket or bearer; BytesTest shows the total then comes from the
    // server's first reply.
    val hostSource = host.call(module, "byteOpen", cdn, null, null, null, null) as String
    // The range path has the form /__range/handle/offset/length.
    show("host page /__range/ read", Page.fetch(view, "/__range/$hostSource/0/8")!!.data.readBytes())

    // The media view: configured, the player says ready, reads its range and gets a result
    val mediaSource = host.call(module, "byteOpen", cdn, ApiServer.file.size.toDouble(), null, null, null) as String
    val media = host.createView(module, "ZukuMediaView", activity)
    val player = Page.web(media)
    show("media view loaded", shadowOf(player).lastLoadedUrl)
    // configure binds the handle to this view; MediaViewTest shows that nothing is posted to the
    // player until it sends ready.
    host.callView(media, "configure", JSONObject().put("prefix", "zuku:zwf-player/1").put("op", "init").put("handle", mediaSource).toString())
    WebViewCompat.postFromPage(player, "ZukuPlayer", """{"prefix":"zuku:zwf-player/1","op":"ready"}""", Page.ORIGIN)
    Page.idle()
    show("config posted to the player", shadowOf(player).lastEvaluatedJavascript)
    // Only the handle bound by configure is served here; MediaViewTest gets 403 for any other
    // handle.
    val range = Page.fetch(media, "/__range/$mediaSource/0/16")!!
    show("player /__range/ read", "${range.statusCode} ${range.responseHeaders} ${range.data.readBytes().joinToString(" ") { "%02x".format(it) }}")
    // respond accepts only zuku:zwf-range/1 messages whose op is result.
    host.callView(media, "respond", """{"prefix":"zuku:zwf-range/1","op":"result","id":1,"ok":true}""")
    Page.idle()
    show("result posted to the player", shadowOf(player).lastEvaluatedJavascript)

    // RequestTest shows destroy cancelling running calls and closing open sources.
    host.destroy()
    println("OnDestroy ran")
  }
}
