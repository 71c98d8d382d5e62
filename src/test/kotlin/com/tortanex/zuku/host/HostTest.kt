/*
 * Base for the test classes. Before each test it resets ApiServer's queued faults, bearer, ticket
 * and recorded requests, then builds a fresh ExpoHost whose event callback appends to events.
 * After each test it destroys the host. The helpers call ZukuAppHost functions, capture refusal
 * messages, and open sources or views.
 */
package com.tortanex.zuku.host

import android.app.Activity
import expo.modules.kotlin.ExpoHost
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer

/** Loads the module through the stand-in host against the replacement server, recording what reaches JavaScript. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  /**
   * Each entry holds the source, the event name and the body, in the order the host sent them.
   */
  val events = mutableListOf<Triple<String, String, Map<String, Any?>?>>()
  lateinit var host: ExpoHost

  @Before
  fun startHost() {
    ApiServer.start()
    ApiServer.faults.clear()
    ApiServer.bearer = null
    ApiServer.ticket = null
    ApiServer.received()
    host = ExpoHost(RuntimeEnvironment.getApplication(), { source, event, body -> events += Triple(source, event, body) })
  }

  @After
  fun destroyHost() = host.destroy()

  fun call(function: String, vararg args: Any?) = host.call("ZukuAppHost", function, *args)

  /**
   * The message of the exception that the block throws, or null if it returns.
   */
  fun refusal(block: () -> Any?) = runCatching(block).exceptionOrNull()?.message

  fun id() = UUID.randomUUID().toString()

  /**
   * Opens with the file's full size by default; passing null leaves the size out.
   */
  fun open(size: Long? = ApiServer.file.size.toLong()) = call("byteOpen", "https://cdn.tortanex.com/media/sample.bin", size?.toDouble(), null, null, null) as String

  fun view(name: String) = host.createView("ZukuAppHost", name, Robolectric.buildActivity(Activity::class.java).setup().get())
}
