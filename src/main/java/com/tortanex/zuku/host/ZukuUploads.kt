/*
 * Sends one file from the app cache's zuku-authoring folder as a multipart POST to one of two API
 * paths, after checking a JSON request, and returns the response status and JSON body as a JSON
 * string. upload puts each running call in a shared map under its request id, guarded by lock.
 * cancel either cancels a running call or records the id so a later upload with that id is
 * refused. reset cancels every registered call. A recorded cancellation expires after 601 seconds,
 * one second past the call timeout.
 */
package com.tortanex.zuku.host

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Call
import okio.BufferedSink
import org.json.JSONObject

object ZukuUploads {
    /**
     * Redirects are not followed, so a 3xx response reaches the redirect check in upload.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).callTimeout(600, TimeUnit.SECONDS).build()
    private val lock = Any()
    private val calls = LinkedHashMap<String, Call>()
    /**
     * Holds ids cancelled before their upload registered, each mapped to a nanoTime deadline;
     * purge drops entries whose deadline has passed.
     */
    private val cancelled = LinkedHashMap<String, Long>()
    /**
     * While System.nanoTime is below this value, every upload is refused at registration.
     */
    private var overflowUntil = 0L

    /**
     * Only the lowercase canonical text that UUID.toString produces passes, so an uppercase id
     * fails; a parse error gives false.
     */
    private fun validId(id: String) = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
    private fun purge(now: Long) = cancelled.entries.removeAll { it.value <= now }

    fun cancel(id: String) {
        if (!validId(id)) return
        synchronized(lock) {
            val now = System.nanoTime(); purge(now)
            // Too many pending cancellations: drop them all and refuse new uploads until they would have expired.
            val call = calls[id]; if (call == null) { if (cancelled.size >= 256) { overflowUntil = now + TimeUnit.SECONDS.toNanos(601); cancelled.clear() } else cancelled[id] = now + TimeUnit.SECONDS.toNanos(601) }
            // The call leaves the synchronized block and is cancelled after the lock is released.
            call
        }?.cancel()
    }

    /**
     * Entries are not removed here; each upload's finally block removes its own entry.
     */
    fun reset() { synchronized(lock) { calls.values.toList() }.forEach { it.cancel() } }

    fun upload(encoded: String, cache: File, progress: (Map<String, Any>) -> Unit): String {
        if (ZukuNetwork.qa) throw IllegalArgumentException("QA_PATH_FORBIDDEN")
        // Kotlin's toByteArray encodes as UTF-8, so the cap counts UTF-8 bytes.
        if (encoded.toByteArray().size > 32_768) throw IllegalArgumentException("UPLOAD_REQUEST_LIMIT")
        val json = JSONObject(encoded)
        val id = json.getString("requestId"); if (!validId(id)) throw IllegalArgumentException("REQUEST_ID_INVALID")
        val url = json.getString("url"); val app = URI(url); val path = app.rawPath
        if (!ZukuNetwork.validApi(app) || path !in setOf("/api/v1/uploads", "/api/v1/contents/registration-uploads") || app.rawQuery != null) throw IllegalArgumentException("UPLOAD_PATH_INVALID")
        val source = URI(json.getString("fileUri")); if (source.scheme != "file" || !source.rawAuthority.isNullOrEmpty() || source.rawQuery != null || source.rawFragment != null) throw IllegalArgumentException("UPLOAD_FILE_INVALID")
        val base = File(cache, "zuku-authoring").canonicalFile; val sourceFile = File(source).canonicalFile
        // Canonical paths resolve symlinks and "..". The added separator stops a sibling folder
        // such as zuku-authoring2 from passing the prefix test.
        if (!sourceFile.path.startsWith(base.path + File.separator) || !sourceFile.isFile) throw IllegalArgumentException("UPLOAD_FILE_INVALID")
        // The upper bound is 524,288,000 minus 4,096, which leaves room for multipart framing
        // under the body limit checked below.
        val size = json.getLong("size"); if (size !in 1..524283904 || sourceFile.length() != size) throw IllegalArgumentException("UPLOAD_SIZE_INVALID")
        val name = json.getString("name"); if (name.isEmpty() || name.length > 255 || name.any { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7f }) throw IllegalArgumentException("UPLOAD_NAME_INVALID")
        val mime = json.getString("mime"); if (mime.length > 128 || !mime.matches(Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))) throw IllegalArgumentException("UPLOAD_MIME_INVALID")
        val headers = json.getJSONObject("headers"); val request = Request.Builder().url(url)
        val allowed = setOf("accept", "accept-language", "authorization", "x-request-id", "x-zuku-capabilities")
        headers.keys().forEach {
            val value = headers.getString(it)
            // Header names are matched without regard to case. A single bad header rejects the
            // whole upload.
            if (it.lowercase(Locale.ROOT) !in allowed || value.length > 8192 || value.any { c -> c.code < 0x20 || c.code == 0x7f }) throw IllegalArgumentException("UPLOAD_HEADER_INVALID")
            request.header(it, value)
        }
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            override fun contentLength() = size
            // Progress is reported at most every 100 ms, plus once at the final byte. Reading more
            // or fewer bytes than size means the file changed since validation.
            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(65_536); var sent = 0L; var last = 0L
                FileInputStream(sourceFile).use { input ->
                    while (true) { val n = input.read(buffer); if (n < 0) break; sent += n; if (sent > size) throw IllegalArgumentException("UPLOAD_FILE_CHANGED"); sink.write(buffer, 0, n); val now = System.nanoTime(); if (sent == size || now - last >= TimeUnit.MILLISECONDS.toNanos(100)) { progress(mapOf("requestId" to id, "sentBytes" to sent, "totalBytes" to size)); last = now } }
                }
                if (sent != size) throw IllegalArgumentException("UPLOAD_FILE_CHANGED")
            }
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, body).build()
        // The length is known here because the file part declares its size.
        if (multipart.contentLength() !in 1..524288000) throw IllegalArgumentException("UPLOAD_BODY_LIMIT")
        val call = client.newCall(request.post(multipart).build())
        // The call is registered only after all checks pass. The upload is refused when two calls
        // are already running, the id is active, the overflow window is open, or a pending
        // cancellation exists; remove consumes that cancellation.
        synchronized(lock) { val now = System.nanoTime(); purge(now); if (calls.size >= 2 || calls.containsKey(id) || overflowUntil > now || cancelled.remove(id) != null) throw IllegalArgumentException("UPLOAD_CANCELLED"); calls[id] = call }
        // The 262,144-byte limit is checked against the declared length and again while reading,
        // because the declared length can be -1.
        try { call.execute().use { response -> if (response.isRedirect) throw IllegalArgumentException("REDIRECT_FORBIDDEN"); if (!response.header("content-type").orEmpty().lowercase(Locale.ROOT).startsWith("application/json")) throw IllegalArgumentException("INVALID_RESPONSE"); val out = ByteArrayOutputStream(); val tmp = ByteArray(8192); val body = response.body ?: throw IllegalStateException("INVALID_RESPONSE"); if (body.contentLength() > 262144) throw IllegalArgumentException("RESPONSE_LIMIT"); body.byteStream().use { while (true) { val n = it.read(tmp); if (n < 0) break; if (out.size() + n > 262144) throw IllegalArgumentException("RESPONSE_LIMIT"); out.write(tmp, 0, n) } }; return JSONObject().put("status", response.code).put("body", out.toString("UTF-8")).toString() } }
        finally { synchronized(lock) { if (calls[id] == call) calls.remove(id) } }
    }
}
