// Stand-in for the product's API and CDN (www, cdn and api .tortanex.com, HTTPS on 443), which can't be had
// here: a small server on 127.0.0.1:443 that answers from what it receives. okhttp's mockwebserver and
// okhttp-tls do the HTTP and TLS work; stubs/hosts points the three names at this machine, and start()
// makes the JVM trust its certificate, so it must run before the module's OkHttp clients are built.
package server

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

object ApiServer {
  val server = MockWebServer()

  /** Replies that the next requests get in place of the server's own answer: a fault that a caller sets up. */
  val faults = ConcurrentLinkedQueue<MockResponse>()

  /** The file served by byte ranges at /media/sample.bin; its strong ETag follows its content. */
  @Volatile var file = ByteArray(1 shl 20) { (it * 31 % 251).toByte() }

  /** When set, byte ranges need this bearer token or playback ticket. */
  @Volatile var bearer: String? = null
  @Volatile var ticket: String? = null

  /** What reached the upload paths: file name and bytes. */
  val uploads = CopyOnWriteArrayList<Pair<String, ByteArray>>()

  private var started = false

  @Synchronized
  fun start() {
    if (started) return
    val certificate = HeldCertificate.Builder()
      .addSubjectAlternativeName("www.tortanex.com")
      .addSubjectAlternativeName("cdn.tortanex.com")
      .addSubjectAlternativeName("api.tortanex.com")
      .build()
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("zuku", certificate.certificate) }
    val trust = File.createTempFile("zuku-trust", ".p12").apply { deleteOnExit() }
    trust.outputStream().use { store.store(it, "changeit".toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", trust.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = faults.poll() ?: when (request.requestUrl!!.encodedPath) {
        "/media/sample.bin" -> range(request)
        "/api/v1/uploads", "/api/v1/contents/registration-uploads" -> upload(request)
        else -> reply(request, JSONObject()
          .put("method", request.method)
          .put("path", request.requestUrl!!.encodedPath)
          .put("query", request.requestUrl!!.encodedQuery)
          .put("body", request.body.readUtf8())
          .put("headers", JSONObject(request.headers.filter { (name) -> name.lowercase() in setOf("accept", "content-type", "authorization", "x-zuku-capabilities") || name.lowercase().startsWith("x-zuku-native-") }.toMap())))
      }
    }
    server.start(InetAddress.getByName("127.0.0.1"), 443)
    started = true
  }

  /** The requests that arrived since the last call, oldest first. */
  fun received() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

  fun etag(data: ByteArray = file) = "\"" + digest(data).take(32) + "\""

  private fun digest(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

  /** JSON, unless the caller's Accept names another type: then the same text under that type. */
  private fun reply(request: RecordedRequest, body: JSONObject): MockResponse {
    val accept = request.getHeader("Accept")?.substringBefore(',')?.trim()
    val type = if (accept == null || "json" in accept || accept == "*/*") "application/json" else accept
    return MockResponse().setHeader("Content-Type", type).setBody(body.toString())
  }

  private fun range(request: RecordedRequest): MockResponse {
    if (bearer != null && request.getHeader("Authorization") != "Bearer $bearer") return MockResponse().setResponseCode(401)
    if (ticket != null && request.getHeader("X-ZWF4-Playback-Ticket") != ticket) return MockResponse().setResponseCode(403)
    val data = file
    val etag = etag(data)
    val asked = Regex("bytes=(\\d+)-(\\d+)").matchEntire(request.getHeader("Range").orEmpty())
    val ifRange = request.getHeader("If-Range")
    // No range, or a validator for other content: the whole current file.
    if (asked == null || (ifRange != null && ifRange != etag)) return MockResponse().setHeader("ETag", etag).setBody(Buffer().write(data))
    val start = asked.groupValues[1].toLong()
    val end = minOf(asked.groupValues[2].toLong(), data.size - 1L)
    if (start > end) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${data.size}")
    return MockResponse().setResponseCode(206).setHeader("ETag", etag).setHeader("Content-Range", "bytes $start-$end/${data.size}")
      .setBody(Buffer().write(data, start.toInt(), (end - start + 1).toInt()))
  }

  private fun upload(request: RecordedRequest): MockResponse {
    val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=")
    MultipartReader(request.body, boundary).use { reader ->
      val part = checkNotNull(reader.nextPart())
      val bytes = part.body.readByteArray()
      val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1).orEmpty()
      uploads += name to bytes
      return reply(request, JSONObject()
        .put("path", request.requestUrl!!.encodedPath)
        .put("field", Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1))
        .put("name", name)
        .put("contentType", part.headers["Content-Type"])
        .put("bytes", bytes.size)
        .put("sha256", digest(bytes)))
    }
  }
}
