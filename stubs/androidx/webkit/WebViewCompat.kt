// Stand-in for androidx.webkit, which no registry here serves: keeps each WebView's message listeners (by
// object name, with their allowed origins) and document-start scripts, and plays the system WebView's part
// between them and the page, which no script runs in under Robolectric.
package androidx.webkit

import android.net.Uri
import android.webkit.WebView
import java.util.WeakHashMap

object WebViewFeature {
  const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
  const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

  /**
   * Always true for these two here; androidx asks the installed WebView.
   */
  fun isFeatureSupported(feature: String) = feature == WEB_MESSAGE_LISTENER || feature == DOCUMENT_START_SCRIPT
}

class WebMessageCompat(val data: String?)

/** Hands the native side's replies to the page, as the page's `<object>.onmessage` would receive them. */
class JavaScriptReplyProxy internal constructor(private val page: MutableList<String>) {
  fun postMessage(message: String) {
    page += message
  }
}

object WebViewCompat {
  fun interface WebMessageListener {
    fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy)
  }

  private class Page {
    val listeners = mutableMapOf<String, Pair<Set<String>, WebMessageListener>>()
    val scripts = mutableListOf<Pair<String, Set<String>>>()
    val received = mutableListOf<String>()
  }

  private val pages = WeakHashMap<WebView, Page>()

  private fun page(view: WebView) = synchronized(pages) { pages.getOrPut(view, ::Page) }

  /**
   * Only exact origins or "*" here; androidx also accepts subdomain wildcards.
   */
  private fun allowed(rules: Set<String>, origin: String) = "*" in rules || origin in rules

  fun addWebMessageListener(view: WebView, name: String, allowedOriginRules: Set<String>, listener: WebMessageListener) {
    page(view).listeners[name] = allowedOriginRules to listener
  }

  fun addDocumentStartJavaScript(view: WebView, script: String, allowedOriginRules: Set<String>) {
    page(view).scripts += script to allowedOriginRules
  }

  /** The scripts that a page of [origin] runs before its own. */
  fun documentStartScripts(view: WebView, origin: String) = page(view).scripts.filter { allowed(it.second, origin) }.map { it.first }

  /** The page's `<name>.postMessage(data)`: the object exists only for pages of an allowed origin. */
  fun postFromPage(view: WebView, name: String, data: String, origin: String, isMainFrame: Boolean = true) {
    val (rules, listener) = page(view).listeners[name] ?: return
    if (allowed(rules, origin)) listener.onPostMessage(view, WebMessageCompat(data), Uri.parse(origin), isMainFrame, JavaScriptReplyProxy(page(view).received))
  }

  /** What the native side replied to the page, in order. */
  fun receivedByPage(view: WebView): List<String> = page(view).received
}
