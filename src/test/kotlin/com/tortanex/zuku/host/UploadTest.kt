/*
 * Checks upload. The file arrives at ApiServer as the multipart field "file" with its name and
 * MIME type, and the server answers with what it got, including a SHA-256 of the bytes. Progress
 * events arrive in order and end at the full size. Each rule, on id, path, file location, size,
 * name, MIME type, headers, cancellation and reply, is refused with its own code.
 */
package com.tortanex.zuku.host

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import server.ApiServer

class UploadTest : HostTest() {
  private val cache = RuntimeEnvironment.getApplication().cacheDir
  /**
   * Uploads are accepted only from this folder under cacheDir.
   */
  private val folder = File(cache, "zuku-authoring").apply { mkdirs() }
  /**
   * 300 KiB where byte i holds i mod 7.
   */
  private val clip = File(folder, "clip.bin").apply { writeBytes(ByteArray(300 * 1024) { (it % 7).toByte() }) }

  /**
   * size is taken from the file's length, so it always matches.
   */
  private fun input(file: File = clip) = JSONObject().put("requestId", id()).put("url", "https://www.tortanex.com/api/v1/uploads")
    .put("fileUri", file.toURI().toString()).put("size", file.length()).put("name", "clip.bin").put("mime", "video/mp4").put("headers", JSONObject())

  private fun upload(input: JSONObject) = JSONObject(call("upload", input.toString()) as String)

  @Test
  fun uploadSendsFileWithProgress() {
    val input = input().put("url", "https://www.tortanex.com/api/v1/contents/registration-uploads").put("headers", JSONObject().put("Authorization", "Bearer t"))
    val result = upload(input)
    assertEquals(200, result.getInt("status"))
    val answer = JSONObject(result.getString("body"))
    // A hex SHA-256 of the file, compared with the one the server computed.
    val digest = MessageDigest.getInstance("SHA-256").digest(clip.readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals(listOf("/api/v1/contents/registration-uploads", "file", "clip.bin", "video/mp4", clip.length().toInt(), digest),
      listOf("path", "field", "name", "contentType", "bytes", "sha256").map(answer::get))
    val progress = events.filter { it.second == "onUploadProgress" }.map { it.third!! }
    // The last progress event has sentBytes and totalBytes both equal to the file's length.
    assertEquals(listOf(input.getString("requestId"), clip.length(), clip.length()), progress.last().let { listOf(it["requestId"], it["sentBytes"], it["totalBytes"]) })
    // sentBytes never decreases from one event to the next.
    assertEquals(progress.map { it["sentBytes"] as Long }.sorted(), progress.map { it["sentBytes"] })
  }

  @Test
  fun uploadRulesRefuse() {
    // An uppercase UUID and a dash-separated string that is not a UUID are both refused.
    for (requestId in listOf(id().uppercase(), "1-2-3-4-5")) assertEquals("REQUEST_ID_INVALID", refusal { upload(input().put("requestId", requestId)) })
    // Only upload endpoints are allowed, and a query string is refused too.
    assertEquals("UPLOAD_PATH_INVALID", refusal { upload(input().put("url", "https://www.tortanex.com/api/v1/contents")) })
    assertEquals("UPLOAD_PATH_INVALID", refusal { upload(input().put("url", "https://www.tortanex.com/api/v1/uploads?a=1")) })
    val outside = File(cache, "secret.bin").apply { writeBytes(ByteArray(10)) }
    // A link inside the folder that points outside it; delete clears any link left by an earlier
    // run so that creating it cannot fail.
    val link = File(folder, "link.bin").apply { delete(); Files.createSymbolicLink(toPath(), outside.toPath()) }
    assertEquals("UPLOAD_FILE_INVALID", refusal { upload(input(outside)) })
    // A path that climbs out of the folder with .. is refused.
    assertEquals("UPLOAD_FILE_INVALID", refusal { upload(input(outside).put("fileUri", "file://${folder.path}/../secret.bin")) })
    assertEquals("UPLOAD_FILE_INVALID", refusal { upload(input(link)) })
    assertEquals("UPLOAD_SIZE_INVALID", refusal { upload(input().put("size", clip.length() - 1)) })
    // An empty name, one with a slash and one with a control character are each refused.
    for (name in listOf("", "a/b", "a\u0001b")) assertEquals("UPLOAD_NAME_INVALID", refusal { upload(input().put("name", name)) })
    assertEquals("UPLOAD_MIME_INVALID", refusal { upload(input().put("mime", "video")) })
    assertEquals("UPLOAD_HEADER_INVALID", refusal { upload(input().put("headers", JSONObject().put("Cookie", "a=b"))) })
    val cancelled = input()
    // Cancelling before the upload starts is remembered, so the later upload with that id is
    // refused.
    call("cancelRequest", cancelled.getString("requestId"))
    assertEquals("UPLOAD_CANCELLED", refusal { upload(cancelled) })
    ApiServer.faults += MockResponse().setResponseCode(302).setHeader("Location", "https://example.org/")
    assertEquals("REDIRECT_FORBIDDEN", refusal { upload(input()) })
    assertEquals("INVALID_RESPONSE", refusal { upload(input().put("headers", JSONObject().put("Accept", "text/plain"))) })
  }
}
