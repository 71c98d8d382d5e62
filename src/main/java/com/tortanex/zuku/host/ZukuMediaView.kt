/*
 * Hosts a WebView that loads a bundled player page from a fixed HTTPS origin and relays JSON
 * messages between that page and the Expo side. Page messages go through a document-start script
 * to a web message listener, which checks size, JSON and origin, marks the page loaded on the
 * player "ready" op, and raises the raw text as an onMessage event. configure stores a checked
 * init object and binds a handle, respond relays range results, and both are posted into the page
 * with window.postMessage. Paths under /__range/ are served through ZukuBytes for the bound handle
 * only, and /engine/ paths come from bundled assets; every other request gets an empty 403. The
 * config is posted only once both loaded and config are set, so configure and the page load may
 * arrive in either order.
 */
package com.tortanex.zuku.host

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.ByteArrayInputStream
import org.json.JSONObject

class ZukuMediaView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  /**
   * The same origin serves as the allow-list for the listener and the start script, and as the
   * target origin for every postMessage.
   */
  private val origin = "https://appassets.androidplatform.net"
  private val onMessage by EventDispatcher()
  private val web = WebView(context)
  private var loaded = false
  /**
   * Written by configure and cleared on detach, but read in shouldInterceptRequest, which WebView
   * may call off the main thread.
   */
  @Volatile
  private var boundHandle: String? = null
  private var config: String? = null

  init {
    if (ZukuNetwork.qa) {
      WebView.setWebContentsDebuggingEnabled(true)
    }
    addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = false
    web.settings.allowFileAccess = false
    web.settings.allowContentAccess = false
    web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    if (
      !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
      !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    ) {
      // Thrown from the constructor, so the view cannot be created at all on a WebView without
      // both features.
      throw IllegalStateException("NATIVE_WEBVIEW_UPDATE_REQUIRED")
    }
    WebViewCompat.addWebMessageListener(
      web,
      "ZukuPlayer",
      setOf(origin)
    ) { _, message, sourceOrigin, isMainFrame, _ ->
      if (
        isMainFrame &&
        sourceOrigin.scheme == "https" &&
        sourceOrigin.host == "appassets.androidplatform.net"
      ) {
        val data = message.data ?: return@addWebMessageListener
        // Messages over 64 KiB of UTF-8 are dropped without any event.
        if (data.toByteArray(Charsets.UTF_8).size > 64 * 1024) return@addWebMessageListener
        val json = try {
          JSONObject(data)
        } catch (_: Exception) {
          return@addWebMessageListener
        }
        // A player "ready" message re-sends the stored config, and it is still forwarded as an
        // event afterwards.
        if (
          json.optString("prefix") == "zuku:zwf-player/1" &&
          json.optString("op") == "ready"
        ) {
          loaded = true
          sendConfig()
        }
        onMessage(mapOf("payload" to data))
      }
    }
    // The script adds a frozen ReactNativeWebView shim and relays same-window messages that carry
    // either prefix. Ops init and result are skipped, so the config and range results that native
    // code posts into the page are not echoed back.
    WebViewCompat.addDocumentStartJavaScript(
      web,
      "window.ReactNativeWebView=Object.freeze({postMessage:value=>window.ZukuPlayer.postMessage(value)});window.addEventListener('message',e=>{if(e.source===window&&e.data&&['zuku:zwf-player/1','zuku:zwf-range/1'].includes(e.data.prefix)&&e.data.op!=='init'&&e.data.op!=='result')window.ZukuPlayer.postMessage(JSON.stringify(e.data));});",
      setOf(origin)
    )
    web.webViewClient = object : WebViewClient() {
      // Returning true cancels the navigation, so the frame can only load the player page itself.
      override fun shouldOverrideUrlLoading(view: WebView, r: WebResourceRequest): Boolean =
        r.url.scheme != "https" ||
          r.url.host != "appassets.androidplatform.net" ||
          r.url.path != "/engine/media/player.html"

      override fun shouldInterceptRequest(view: WebView, r: WebResourceRequest): WebResourceResponse? {
        if (r.url.scheme != "https" || r.url.host != "appassets.androidplatform.net") return failed()
        val path = r.url.path ?: return failed()
        // Example: "/__range/abcdefgh/100/50" splits into five parts, the first empty, and reads
        // 50 bytes from offset 100. If all 50 come back, Content-Range is "bytes 100-149/"
        // followed by the total size. A wrong handle, a non-GET method or any parse or read error
        // yields the 403.
        if (path.startsWith("/__range/")) return try {
          val parts = path.split('/')
          require(parts.size == 5 && parts[2] == boundHandle && r.method == "GET")
          val data = ZukuBytes.read(parts[2], parts[3].toLong(), parts[4].toInt())
          WebResourceResponse(
            "application/octet-stream",
            null,
            206,
            "Partial Content",
            mapOf(
              "Content-Range" to "bytes ${parts[3]}-${parts[3].toLong() + data.size - 1}/${ZukuBytes.size(parts[2])}",
              "Content-Encoding" to (ZukuBytes.encoding(parts[2]) ?: "identity"),
              "Content-Length" to data.size.toString(),
              "Cache-Control" to "no-store",
              "ETag" to (ZukuBytes.etag(parts[2]) ?: "")
            ),
            ByteArrayInputStream(data)
          )
        } catch (_: Exception) {
          failed()
        }
        // For example, /engine/media/player.html is opened as the asset
        // zuku/engine/media/player.html.
        if (path.contains("..") || path.contains('\\') || !path.startsWith("/engine/")) return failed()
        return try {
          // A path with no dot makes the whole path the "extension", which falls to octet-stream.
          val mime = when(path.substringAfterLast('.')) {
            "html" -> "text/html"
            "js", "mjs" -> "application/javascript"
            "css" -> "text/css"
            "wasm" -> "application/wasm"
            else -> "application/octet-stream"
          }
          WebResourceResponse(mime, "UTF-8", context.assets.open("zuku$path"))
        } catch (_: Exception) {
          failed()
        }
      }

      override fun onPageFinished(view: WebView, url: String) {
        // Both this callback and the ready message call sendConfig, so the page may receive the
        // config more than once.
        loaded = true
        sendConfig()
      }
    }
    web.loadUrl("$origin/engine/media/player.html")
  }

  private fun failed() = WebResourceResponse(
    "text/plain", "UTF-8", 403, "Rejected", emptyMap(), ByteArrayInputStream(ByteArray(0))
  )

  /**
   * The payload must be under 64 KiB, use the player prefix and op init, and carry a handle of 8
   * to 160 letters, digits, '_' or '-'. The JSON is parsed before the size check runs. If any
   * check throws, config and boundHandle keep their old values.
   */
  fun configure(value: String) {
    val json = JSONObject(value)
    require(value.toByteArray(Charsets.UTF_8).size < 64 * 1024)
    require(
      json.getString("prefix") == "zuku:zwf-player/1" &&
        json.getString("op") == "init"
    )
    boundHandle = json.getString("handle").also { require(it.matches(Regex("[A-Za-z0-9_-]{8,160}"))) }
    // Re-serialized so only the parsed object reaches the page script
    config = json.toString()
    sendConfig()
  }

  private fun sendConfig() {
    val value = config
    if (loaded && value != null) {
      web.post {
        // The config is inlined as an object literal and posted on the UI thread.
        web.evaluateJavascript("window.postMessage($value,'$origin');", null)
      }
    }
  }

  /**
   * Range results up to 512 KiB are posted whether or not the page has loaded yet.
   */
  fun respond(payload: String) {
    require(payload.toByteArray(Charsets.UTF_8).size <= 512 * 1024)
    val json = JSONObject(payload)
    require(
      json.getString("prefix") == "zuku:zwf-range/1" &&
        json.getString("op") == "result"
    )
    web.post {
      web.evaluateJavascript("window.postMessage($json,'$origin');", null)
    }
  }

  /**
   * Closes the bound handle in ZukuBytes and destroys the WebView, so this view cannot be shown
   * again.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    config = null
    boundHandle?.let(ZukuBytes::close)
    boundHandle = null
    web.stopLoading()
    web.destroy()
  }
}
