/*
 * Checks the byte source functions against ApiServer's file: reads return exact slices, rotation
 * changes the bearer of sources already open, and byteClose or byteReset end handles. Open and
 * read also refuse bad input, or bad server replies, with named codes. Each bad reply is staged by
 * queueing a MockResponse on ApiServer.faults, which the next read then receives.
 */
package com.tortanex.zuku.host

import expo.modules.kotlin.Promise
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.ApiServer

class BytesTest : HostTest() {
  private val url = "https://cdn.tortanex.com/media/sample.bin"

  /**
   * Offset and length go in as Doubles, as JavaScript numbers do, and the result is cast to a
   * ByteArray.
   */
  private fun read(source: String, offset: Long, length: Int) = call("byteRead", source, offset.toDouble(), length.toDouble()) as ByteArray

  /**
   * The slice from offset up to offset + length, end excluded, so expected(4096, 100) covers bytes
   * 4096 to 4195.
   */
  private fun expected(offset: Int, length: Int) = ApiServer.file.copyOfRange(offset, offset + length)

  @Test
  fun byteSourceReadsRotatesAndCloses() {
    ApiServer.bearer = "shz_at_old"
    ApiServer.ticket = "ticket-1"
    val first = call("byteOpen", url, ApiServer.file.size.toDouble(), null, "ticket-1", "shz_at_old") as String
    // This source gives no size, so rotation is checked on a source of each kind.
    val second = call("byteOpen", url, null, null, "ticket-1", "shz_at_old") as String
    assertArrayEquals(expected(0, 16), read(first, 0, 16))
    call("byteRotateBearer", "shz_at_old", "shz_at_new")
    ApiServer.bearer = "shz_at_new"
    assertArrayEquals(expected(4096, 100), read(first, 4096, 100))
    assertArrayEquals(expected(10, 5), read(second, 10, 5))
    // The second request recorded in this test, which is the read at 4096 after the one at 0.
    val sent = ApiServer.received()[1].headers
    // The Range end is inclusive, 4096 + 100 - 1 = 4195, and If-Range carries the file's ETag.
    assertEquals(listOf("bytes=4096-4195", ApiServer.etag(), "ticket-1", "Bearer shz_at_new"), listOf("Range", "If-Range", "X-ZWF4-Playback-Ticket", "Authorization").map { sent[it] })
    call("byteClose", first)
    assertEquals("SOURCE_CLOSED", refusal { read(first, 0, 1) })
    // byteReset closes second too, although it was never closed by handle.
    call("byteReset")
    assertEquals("SOURCE_CLOSED", refusal { read(second, 0, 1) })
  }

  @Test
  fun openRulesRefuse() {
    assertEquals("SOURCE_INVALID", refusal { call("byteOpen", "https://example.org/a", null, null, null, null) })
    assertEquals("ETAG_INVALID", refusal { call("byteOpen", url, null, "W/\"a\"", null, null) })
    assertEquals("TICKET_INVALID", refusal { call("byteOpen", url, null, null, "a b", null) })
    assertEquals("BEARER_INVALID", refusal { call("byteOpen", url, null, null, null, "token") })
    // Eight opens succeed and the ninth is refused, so at most eight sources are open at once.
    repeat(8) { open() }
    assertEquals("SOURCE_LIMIT", refusal { open() })
  }

  @Test
  fun readRulesRefuse() {
    val source = open()
    // A length is accepted only from 1 to 262144 bytes; 0 and 262145 are both refused.
    assertEquals("RANGE_LIMIT", refusal { read(source, 0, 0) })
    assertEquals("RANGE_LIMIT", refusal { read(source, 0, 256 * 1024 + 1) })
    // An unknown handle gets the same code as a closed one.
    assertEquals("SOURCE_CLOSED", refusal { read(id(), 0, 1) })
    val etag = ApiServer.etag()
    // Queues one reply for the next read. The defaults make a valid 206 for bytes 0-7 of the file,
    // with its ETag and an 8-byte body, and each case below changes just one field.
    fun reply(code: Int = 206, range: String? = "bytes 0-7/${ApiServer.file.size}", tag: String? = etag, body: Int = 8) {
      ApiServer.faults += MockResponse().setResponseCode(code).apply { range?.let { setHeader("Content-Range", it) }; tag?.let { setHeader("ETag", it) } }.setBody(Buffer().write(ByteArray(body)))
    }
    // A 200 means the server ignored the Range header.
    reply(code = 200)
    assertEquals("RANGE_REQUIRED", refusal { read(source, 0, 8) })
    // The total of 5 disagrees with the size given to byteOpen.
    reply(range = "bytes 0-7/5")
    assertEquals("RANGE_MISMATCH", refusal { read(source, 0, 8) })
    reply(tag = "W/\"weak\"")
    assertEquals("STRONG_ETAG_REQUIRED", refusal { read(source, 0, 8) })
    // A missing ETag is refused the same way as a weak one.
    reply(tag = null)
    assertEquals("STRONG_ETAG_REQUIRED", refusal { read(source, 0, 8) })
    // Four bytes for an 8-byte range counts as truncated, while nine bytes exceeds it and is
    // refused as RANGE_LIMIT.
    reply(body = 4)
    assertEquals("RANGE_TRUNCATED", refusal { read(source, 0, 8) })
    reply(body = 9)
    assertEquals("RANGE_LIMIT", refusal { read(source, 0, 8) })
    // A strong ETag other than the file's means the content changed.
    reply(tag = "\"other\"")
    assertEquals("CONTENT_CHANGED", refusal { read(source, 0, 8) })
  }

  @Test
  fun sourceWithoutSizeTakesServerTotal() {
    // With no size given, the first read takes its total from the server; a later reply claiming a
    // total of 9 no longer matches.
    val source = open(size = null)
    assertArrayEquals(expected(100, 8), read(source, 100, 8))
    ApiServer.faults += MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-3/9").setHeader("ETag", ApiServer.etag()).setBody("abcd")
    assertEquals("RANGE_MISMATCH", refusal { read(source, 0, 8) })
  }

  @Test
  fun closeWithPromiseClosesAndSettles() {
    val source = open()
    @Suppress("UNCHECKED_CAST")
    val close = Class.forName("com.tortanex.zuku.host.CloseWithPromiseFunction").getDeclaredConstructor().apply { isAccessible = true }.newInstance() as (Array<Any?>, Promise) -> Unit
    var settled = false
    // The Promise only records that resolve ran.
    close(arrayOf(source), object : Promise { override fun resolve(value: Any?) { settled = true } })
    assertTrue(settled)
    assertEquals("SOURCE_CLOSED", refusal { read(source, 0, 1) })
  }
}
