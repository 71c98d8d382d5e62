/*
 * Hosts a bundled web app in a WebView and bridges its messages to the Expo side. Requests to the
 * asset origin are answered from app assets, or from ZukuBytes for range paths. Each accepted page
 * message is stored with its reply proxy under its requestId and raised as onHostRequest. Later,
 * respond sends the answer back through that proxy. The listener and start script are registered
 * before loadUrl, so the first document already has them.
 */
package com.tortanex.zuku.host

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("SetJavaScriptEnabled")
class ZukuAppHostView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onHostRequest by EventDispatcher()
  private val onLoaded by EventDispatcher()
  /**
   * Pending requests waiting for respond, keyed by requestId. The listener refuses new messages
   * once 16 are held.
   */
  private val replies = ConcurrentHashMap<String, JavaScriptReplyProxy>()
  private val web = WebView(context)
  private val origin = "https://appassets.androidplatform.net"

  init {
    addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); setBackgroundColor(Color.rgb(16, 24, 32))
    web.settings.javaScriptEnabled = true; web.settings.domStorageEnabled = true
    web.settings.allowFileAccess = false; web.settings.allowContentAccess = false
    web.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
    // The listener and document-start script below need both features, so construction fails here
    // if either is missing.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) throw IllegalStateException("NATIVE_WEBVIEW_UPDATE_REQUIRED")
    // Only main-frame messages from the local app origin are accepted, with a cap on size and pending requests
    WebViewCompat.addWebMessageListener(web, "ZukuHost", setOf(origin)) { _, msg, src, main, reply ->
      val data = msg.data; if (!main || src.scheme != "https" || src.host != "appassets.androidplatform.net" || (src.port != -1 && src.port != 443) || data == null || data.toByteArray().size > 65536 || replies.size >= 16) return@addWebMessageListener
      // The requestId must parse as a UUID. A duplicate of a still-pending id is dropped, and any
      // parse failure is swallowed, so the page gets no reply in those cases.
      try { val id = org.json.JSONObject(data).getString("requestId"); UUID.fromString(id); if (replies.putIfAbsent(id, reply) == null) onHostRequest(mapOf("payload" to data)) } catch (_: Exception) {}
    }
    // The placeholder is replaced before injection, so the script sees the platform as android.
    val bridge = context.assets.open("zuku/host-bridge.js").bufferedReader().use { it.readText() }.replace("__ZUKU_PLATFORM__", "android")
    WebViewCompat.addDocumentStartJavaScript(web, bridge, setOf(origin))
    web.webViewClient = object : WebViewClient() {
      // Returning true cancels any navigation that is not https to the asset host.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = request.url.scheme != "https" || request.url.host != "appassets.androidplatform.net"
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.url.scheme != "https" || request.url.host != "appassets.androidplatform.net") return null
        val raw = request.url.path ?: "/"
        // Byte-range reads are served from ZukuBytes instead of the bundled assets
        if (raw.startsWith("/__range/")) return try { val p = raw.split('/'); require(p.size == 5); response("application/octet-stream", ZukuBytes.read(p[2], p[3].toLong(), p[4].toInt())) } catch (_: Exception) { response("application/json", """{"error":"RANGE_FAILED"}""".toByteArray(), 400) }
        if (raw.contains("..") || raw.contains('\\')) return response("text/plain", ByteArray(0), 403)
        // A path with no dot outside assets/ falls back to index.html. For example, /settings
        // loads index.html, while /main.js stays as it is.
        val rel = raw.trimStart('/').let { if (it.isEmpty() || (!it.contains('.') && !it.startsWith("assets/"))) "index.html" else it }
        return try {
          val stream = context.assets.open("zuku/app/" + rel)
          val mime = when (rel.substringAfterLast('.')) { "html" -> "text/html"; "js", "mjs" -> "application/javascript"; "css" -> "text/css"; "json" -> "application/json"; "wasm" -> "application/wasm"; "svg" -> "image/svg+xml"; "woff2" -> "font/woff2"; else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(rel.substringAfterLast('.')) ?: "application/octet-stream" }
          WebResourceResponse(mime, if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) "UTF-8" else null, 200, "OK", mapOf("X-Content-Type-Options" to "nosniff"), stream)
        } catch (_: Exception) { response("text/plain", ByteArray(0), 404) }
      }
      override fun onPageFinished(view: WebView, url: String) = onLoaded(mapOf("url" to url))
    }
    web.loadUrl("$origin/")
  }
  /**
   * Statuses other than 200 use the reason Rejected. The no-store header keeps these bodies out of
   * the cache.
   */
  private fun response(mime: String, data: ByteArray, status: Int = 200) = WebResourceResponse(mime, if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) "UTF-8" else null, status, if (status == 200) "OK" else "Rejected", mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"), ByteArrayInputStream(data))
  /**
   * Removing the proxy means each id is answered at most once, and an unknown id returns silently.
   * The post moves the reply onto the WebView's thread.
   */
  fun respond(payload: String) { require(payload.toByteArray().size <= 512 * 1024); val id = org.json.JSONObject(payload).getString("requestId"); val proxy = replies.remove(id) ?: return; web.post { proxy.postMessage(payload) } }
  /**
   * Protocol-relative paths are refused. quote turns the path into a JS string literal, and
   * popstate lets the page react without a reload.
   */
  fun navigate(path: String) { require(path.startsWith("/") && !path.startsWith("//")); web.post { web.evaluateJavascript("history.pushState({},''," + org.json.JSONObject.quote(path) + ");window.dispatchEvent(new PopStateEvent('popstate'));", null) } }
  /**
   * Pending replies and ZukuBytes state are cleared before the WebView is destroyed, so the
   * WebView cannot be used afterwards.
   */
  override fun onDetachedFromWindow() { super.onDetachedFromWindow(); replies.clear(); ZukuBytes.reset(); web.stopLoading(); web.destroy() }
}
