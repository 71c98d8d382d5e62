package com.tortanex.zuku.host

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/**
 * Plays the page's side of a view's WebView, which Robolectric's ShadowWebView does not run: its requests
 * go through the view's WebViewClient, and posted work runs when the main looper idles.
 */
object Page {
  /**
   * Every path passed to fetch is appended to this origin, so it must begin with "/".
   */
  const val ORIGIN = "https://appassets.androidplatform.net"

  /**
   * Assumes the WebView is the view's first child; any other layout throws ClassCastException.
   */
  fun web(view: View) = (view as ViewGroup).getChildAt(0) as WebView

  fun client(view: View) = shadowOf(web(view)).webViewClient

  /**
   * Always main-frame, never a redirect or gesture, and carries no request headers.
   */
  fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * Calls the client directly, so "/" asks for ORIGIN + "/".
   */
  fun fetch(view: View, path: String, method: String = "GET"): WebResourceResponse? = client(view).shouldInterceptRequest(web(view), request(ORIGIN + path, method))

  /**
   * Runs all posted main-looper work, such as replies queued for a page.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
