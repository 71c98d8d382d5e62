/*
 * Keeps a registry of remote byte sources under random ids and serves bounded HTTP range reads
 * from them. open validates and registers a source, read sends one Range request per call and
 * returns exactly the requested bytes once the 206 response, Content-Range and strong etag all
 * match, and close removes a source and cancels its in-flight calls. open, close and rotateBearer
 * are synchronized on the object, and at most four reads run at once. The first etag seen is
 * pinned, so later reads fail with CONTENT_CHANGED if the server's etag differs.
 */
package com.tortanex.zuku.host

import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object ZukuBytes {
    /**
     * The mutable fields are volatile because reads on other threads see them while close or
     * rotateBearer change them; calls holds in-flight requests so close can cancel them.
     */
    data class Source(
        val url: String,
        val size: Long?,
        @Volatile var etag: String?,
        @Volatile var encoding: String? = null,
        @Volatile var ticket: String?,
        @Volatile var bearer: String?,
        val calls: MutableSet<Call> = ConcurrentHashMap.newKeySet(),
    )

    private val sources = ConcurrentHashMap<String, Source>()
    /**
     * read takes a permit without waiting and fails with SOURCE_BUSY when all four are in use.
     */
    private val permits = Semaphore(4)
    /**
     * With redirects and retries off, each read is a single request to the registered url, limited
     * to 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    @Synchronized
    fun open(
        url: String,
        size: Long?,
        etag: String?,
        ticket: String?,
        bearer: String?,
    ): String {
        val u = URI(url)
        require(ZukuNetwork.validSource(u)) { "SOURCE_INVALID" }
        /**
         * The limit check and insert run under the same lock as close, so concurrent opens cannot
         * push the count past eight.
         */
        require(sources.size < 8) { "SOURCE_LIMIT" }
        require(size == null || size >= 0)
        require(etag == null || (etag.startsWith("\"") && etag.endsWith("\"") && etag.length <= 256)) { "ETAG_INVALID" }
        require(ticket == null || ticket.matches(Regex("[A-Za-z0-9_.-]{1,4096}"))) { "TICKET_INVALID" }
        require(bearer == null || (!ZukuNetwork.qa && bearer.matches(Regex("shz_at_[A-Za-z0-9_-]{1,512}")))) { "BEARER_INVALID" }
        val id = UUID.randomUUID().toString()
        sources[id] =
            Source(
                url,
                size,
                etag,
                ticket = ticket,
                bearer = bearer,
            )
        return id
    }

    @Synchronized
    fun close(id: String) {
        // Removal comes first, so a read that checks the map afterwards fails with SOURCE_CLOSED;
        // cancelling stops requests already under way.
        sources.remove(id)?.let {
            it.calls.forEach(Call::cancel)
            it.bearer = null
            it.ticket = null
        }
    }

    @Synchronized
    fun rotateBearer(
        old: String,
        next: String,
    ) {
        require(!ZukuNetwork.qa && old.matches(Regex("shz_at_[A-Za-z0-9_-]{1,512}")) && next.matches(Regex("shz_at_[A-Za-z0-9_-]{1,512}")))
        // Only sources holding exactly old are updated; requests already built keep the header
        // they were given.
        sources.values.forEach { if (it.bearer == old) it.bearer = next }
    }

    fun etag(id: String): String? = sources[id]?.etag

    fun size(id: String): Long? = sources[id]?.size

    fun encoding(id: String): String? = sources[id]?.encoding

    /**
     * Keys are copied first because close removes entries from the map being iterated.
     */
    fun reset() = sources.keys.toList().forEach(::close)

    fun read(
        id: String,
        offset: Long,
        length: Int,
    ): ByteArray {
        // The last bound keeps offset + length - 1 from overflowing. Example: offset 100, length
        // 50 gives end 149 and the header bytes=100-149.
        require(offset >= 0 && length in 1..(256 * 1024) && offset <= Long.MAX_VALUE - length) { "RANGE_LIMIT" }
        val s = checkNotNull(sources[id]) { "SOURCE_CLOSED" }
        val end = offset + length - 1
        // With a known size of 1000, the last requested byte must be at most 999.
        require(s.size == null || end < s.size)
        if (!permits.tryAcquire()) error("SOURCE_BUSY")
        var call: Call? = null
        try {
            val builder =
                Request.Builder()
                    .url(s.url)
                    .header("Range", "bytes=$offset-$end")
                    .header("Accept-Encoding", "identity")
            s.etag?.let { builder.header("If-Range", it) }
            s.ticket?.let { builder.header("X-ZWF4-Playback-Ticket", it) }
            s.bearer?.let { builder.header("Authorization", "Bearer $it") }
            call = client.newCall(builder.build()).also(s.calls::add)
            // The source may have been closed while the call was being set up
            val current = checkNotNull(sources[id]) { "SOURCE_CLOSED" }
            if (current !== s) error("SOURCE_CLOSED")
            call.execute().use { resp ->
                check(resp.header("content-encoding") == null || resp.header("content-encoding") == "identity") { "ENCODING_MISMATCH" }
                s.encoding = resp.header("content-encoding")
                check(resp.code == 206) { "RANGE_REQUIRED" }
                // The expected total is the source size; a source opened without a size takes any total.
                val range = resp.header("content-range")
                // For size 1000 only "bytes 100-149/1000" matches; for a null size, any total
                // after the slash is accepted.
                check(range == "bytes $offset-$end/${s.size}" || s.size == null && range?.startsWith("bytes $offset-$end/") == true) { "RANGE_MISMATCH" }
                val et = resp.header("etag")
                check(et != null && et.startsWith("\"") && et.endsWith("\"") && et.length <= 256) { "STRONG_ETAG_REQUIRED" }
                // Locking on the source keeps two concurrent reads from each pinning a different
                // etag; the first strong etag stored wins.
                synchronized(s) {
                    check(s.etag == null || s.etag == et) { "CONTENT_CHANGED" }
                    s.etag = et
                }
                val bytes = ByteArray(length)
                val input = checkNotNull(resp.body) { "RANGE_TRUNCATED" }.byteStream()
                var off = 0
                // A stream read may return fewer bytes than asked, so reading loops until the
                // buffer is full.
                while (off < length) {
                    val n = input.read(bytes, off, length - off)
                    if (n <= 0) error("RANGE_TRUNCATED")
                    off += n
                }
                // A byte beyond length means the body is longer than the requested range.
                if (input.read() != -1) error("RANGE_LIMIT")
                if (sources[id] !== s) error("SOURCE_CLOSED")
                return bytes
            }
        } finally {
            // This runs on every exit after the permit was taken, so the permit is returned and
            // the call untracked even when setup or the response checks fail.
            call?.let(s.calls::remove)
            permits.release()
        }
    }
}
