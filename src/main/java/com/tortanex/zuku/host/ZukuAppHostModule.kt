/*
 * Exposes an Expo native module that sends JSON-described HTTP requests from JavaScript through
 * one OkHttp client, and wires upload, byte-reading and two host views to helper objects. The
 * request path parses the payload, checks URL, method, header names and body size, and registers
 * the Call under the caller's requestId so cancelRequest can cancel it. It then buffers a
 * size-capped response into a JSON string of status, body and content type. The requests map is
 * shared by request, cancelRequest and OnDestroy, and each entry is removed in a finally block
 * whether the call succeeds, fails or is cancelled.
 */
package com.tortanex.zuku.host

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class ZukuAppHostModule : Module() {

  /**
   * Redirects are neither followed nor retried, so a 3xx comes back as an ordinary response and is
   * then rejected with REDIRECT_FORBIDDEN.
   */
  private val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .callTimeout(60, TimeUnit.SECONDS)
    .build()

  /**
   * Keyed by the caller-supplied requestId; a second request with the same id replaces the stored
   * Call.
   */
  private val requests = ConcurrentHashMap<String, Call>()

  override fun definition() = ModuleDefinition {
    Name("ZukuAppHost")
    Events("onUploadProgress")

    // On teardown, in-flight calls are cancelled and upload and byte-reader state is cleared.
    OnDestroy {
      requests.values.forEach(Call::cancel)
      ZukuUploads.reset()
      ZukuBytes.reset()
    }

    Constant("apiOrigin") { ZukuNetwork.origin }
    Constant("qaBuild") { ZukuNetwork.qa }

    AsyncFunction("request") { input: String ->
      val payload = JSONObject(input)
      val urlText = payload.getString("url")
      val url = URI(urlText)
      require(ZukuNetwork.validApi(url)) { "API_PATH_INVALID" }
      val method = payload.optString("method", "GET")
      val apiPath = url.rawPath.startsWith("/api/v1/")
      // Outside /api/v1/ only a bodiless GET passes; for example, a POST to /health fails here.
      require(apiPath || method == "GET" && payload.isNull("body"))
      val builder = Request.Builder().url(urlText)
      val headers = payload.optJSONObject("headers") ?: JSONObject()
      val names = headers.keys()
      while (names.hasNext()) {
        val name = names.next()
        val value = headers.getString(name)
        val capabilities = name.lowercase(Locale.ROOT) == "x-zuku-capabilities"
        // Only the listed headers are allowed; x-zuku-capabilities also needs an explicit POST to
        // exactly /api/v1/contents with no query string, because optString here has no GET
        // default.
        require(name.lowercase(Locale.ROOT) in setOf("accept", "content-type", "authorization", "x-zuku-native-challenge", "x-zuku-native-proof", "x-zuku-native-request-id") || capabilities && url.rawPath == "/api/v1/contents" && url.rawQuery == null && payload.optString("method") == "POST")
        if (capabilities) {
          // The capabilities value must be at most 8192 characters, all printable ASCII from space
          // to tilde.
          require(value.length <= 8192 && value.all { it >= ' ' && it < '\u007F' })
        }
        // Off the API prefix, Accept is the only header that passes.
        if (!apiPath) require(name.lowercase(Locale.ROOT) == "accept")
        builder.header(name, value)
      }
      // The limit is 2 MiB for content POSTs and 64 KiB otherwise, measured in UTF-8 bytes, so
      // 40000 two-byte characters (80000 bytes) exceed the smaller limit.
      val limit = if (url.rawPath == "/api/v1/contents" && payload.optString("method") == "POST") 2097152 else 65536
      val requestBody = if (payload.isNull("body")) null else payload.getString("body").also { require(it.toByteArray().size <= limit) }.toRequestBody("application/json".toMediaType())
      require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE"))
      ZukuNetwork.validateQaRequest(url, method, headers.keys().asSequence().toSet())
      val request = builder.method(method, requestBody).build()
      val requestId = payload.getString("requestId")
      val call = client.newCall(request)
      // The Call is registered before execute blocks, so cancelRequest can reach it while it
      // waits.
      requests[requestId] = call
      try {
        call.execute().use { response ->
          require(!response.isRedirect) { "REDIRECT_FORBIDDEN" }
          // API responses must declare a JSON content type, while other paths accept any type.
          if (apiPath) require(response.header("content-type")?.startsWith("application/json") == true) { "INVALID_RESPONSE" }
          val body = checkNotNull(response.body?.byteStream()) { "INVALID_RESPONSE" }
          val bytes = ByteArrayOutputStream()
          val chunk = ByteArray(8192)
          while (true) {
            val count = body.read(chunk)
            if (count < 0) break
            // Caps the buffered response at 262144 bytes (256 KiB); the check runs before each
            // write, so an oversized body fails without ever holding more than the limit.
            require(bytes.size() + count <= 262144) { "RESPONSE_LIMIT" }
            bytes.write(chunk, 0, count)
          }
          // Non-2xx statuses are returned to JavaScript rather than thrown.
          JSONObject()
            .put("status", response.code)
            .put("body", bytes.toString("UTF-8"))
            .put("contentType", response.header("content-type"))
            .toString()
        }
      } finally {
        requests.remove(requestId)
      }
    }

    AsyncFunction("upload") { input: String ->
      ZukuUploads.upload(input, checkNotNull(appContext.reactContext?.cacheDir) { "HOST_UNAVAILABLE" }, UploadProgressListener(this@ZukuAppHostModule))
    }

    AsyncFunction("cancelRequest") { requestId: String ->
      requests[requestId]?.cancel()
      // The same id is passed to both the request map and the uploads, so one call cancels either
      // kind.
      ZukuUploads.cancel(requestId)
    }

    // JavaScript numbers arrive as Double, and toLong drops any fractional part of size and
    // offset.
    AsyncFunction("byteOpen") { url: String, size: Double?, etag: String?, ticket: String?, bearer: String? ->
      ZukuBytes.open(url, size?.toLong(), etag, ticket, bearer)
    }
    AsyncFunction("byteRead") { id: String, offset: Double, length: Int ->
      ZukuBytes.read(id, offset.toLong(), length)
    }
    AsyncFunction("byteClose") { id: String -> ZukuBytes.close(id) }
    AsyncFunction("byteRotateBearer") { old: String, next: String -> ZukuBytes.rotateBearer(old, next) }
    AsyncFunction("byteReset") { ZukuBytes.reset() }

    View(ZukuAppHostView::class) {
      UseCSSProps()
      Events("onHostRequest", "onLoaded")
      AsyncFunction("respond") { view: ZukuAppHostView, payload: String -> view.respond(payload) }
      AsyncFunction("navigate") { view: ZukuAppHostView, path: String -> view.navigate(path) }
    }

    View(ZukuMediaView::class) {
      Events("onMessage")
      AsyncFunction("configure") { view: ZukuMediaView, value: String -> view.configure(value) }
      AsyncFunction("respond") { view: ZukuMediaView, payload: String -> view.respond(payload) }
    }
  }
}
