/*
 * Drives PalaceNativeModule through its definition as a host would, against a chat server on
 * loopback. The tests cover events passed to JavaScript, frame handling in both byte orders,
 * reconnecting, closing and destroy, and the keep-alive service's start, stop and close-URL
 * request. JUnit builds a new instance per test, so each test has its own module, definition and
 * event queue.
 */
package expo.modules.palacenative

import android.app.Notification
import android.util.Base64
import chatserver.StandInChatServer
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Rejection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PalaceNativeModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val loopback = InetAddress.getLoopbackAddress().hostAddress
  /**
   * Events come from the module's reading threads, so tests poll this queue with timeouts instead
   * of reading it directly.
   */
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()
  private val module = PalaceNativeModule().apply {
    appContext = AppContext(app)
    eventListener = { name, body -> events.add(name to body) }
  }
  private val definition = module.definition()

  /**
   * accept() must run before the promise is read, since the server only takes the connection
   * there. The connect is expected to resolve with null.
   */
  private fun connect(server: StandInChatServer, id: Int): Int {
    val promise = definition.callAsync("connect", id, loopback, server.port, 2000)
    val clientId = server.accept()
    assertNull(promise.result.get(5, SECONDS))
    return clientId
  }

  private fun assertPong(server: StandInChatServer, type: String, clientId: Int) {
    val pong = server.received.poll(5, SECONDS)!!
    // One string is compared so a failure shows type, reference and payload size together, e.g.
    // "pong 1 0".
    assertEquals("$type $clientId 0", "${pong.type} ${pong.reference} ${pong.payload.size}")
  }

  @Test
  fun greetingIsSentToJavaScriptAndPingIsAnsweredWithPong() {
    val server = StandInChatServer()
    val clientId = connect(server, 7)
    val (name, body) = events.poll(5, SECONDS)!!
    assertEquals("onTcpData", name)
    assertEquals(7, body!!["id"])
    // The whole greeting frame, header included, must reach JavaScript byte for byte as Base64
    // without line breaks.
    assertArrayEquals(server.frame("tiyr", clientId), Base64.decode(body["data"] as String, Base64.NO_WRAP))
    server.send("ping", 0)
    assertPong(server, "pong", clientId)
  }

  @Test
  fun littleEndianPingsAreAnsweredOnceEachWhateverTheReads() {
    val server = StandInChatServer(littleEndian = true)
    val clientId = connect(server, 1)
    val ping = server.frame("ping", 0)
    // The 12-byte header is cut after byte 5, inside the length field. After the pause, the rest
    // still has to form exactly one ping.
    server.write(ping.copyOfRange(0, 5))
    Thread.sleep(100)
    server.write(ping.copyOfRange(5, 12))
    assertPong(server, "pong", clientId)
    // A talk frame and a ping arrive in one write. Only the ping gets an answer, and the poll
    // below checks no second pong follows.
    server.write(server.frame("talk", 0, "hello".toByteArray()) + ping)
    assertPong(server, "pong", clientId)
    assertNull(server.received.poll(300, MILLISECONDS))
  }

  @Test
  fun connectRejectsWhenNothingListens() {
    // Binding and closing a socket yields a port that nothing listens on.
    val port = ServerSocket(0).use { it.localPort }
    val promise = definition.callAsync("connect", 1, loopback, port, 2000)
    val error = assertThrows(ExecutionException::class.java) { promise.result.get(5, SECONDS) }
    assertEquals("E_CONNECT", (error.cause as Rejection).code)
  }

  @Test
  fun writeSendsTheDecodedBytesAndUnknownIdsAreIgnored() {
    val server = StandInChatServer()
    connect(server, 1)
    // Id 2 has no connection, so this write is dropped and the server sees only the talk frame.
    definition.call("write", 2, Base64.encodeToString(server.frame("xnul", 9), Base64.NO_WRAP))
    definition.call("write", 1, Base64.encodeToString(server.frame("talk", 5, "hi".toByteArray()), Base64.NO_WRAP))
    val frame = server.received.poll(5, SECONDS)!!
    assertEquals("talk 5 hi", "${frame.type} ${frame.reference} ${String(frame.payload)}")
  }

  @Test
  fun closeFromThisSideSendsNoCloseEventButServerCloseDoes() {
    val ours = StandInChatServer()
    connect(ours, 1)
    definition.call("close", 1)
    assertTrue(ours.ended.await(5, SECONDS))
    val theirs = StandInChatServer()
    connect(theirs, 2)
    theirs.close()
    // Greeting events are skipped until the first close. A close for id 1 would be found first and
    // fail the check below, and the empty error marks the server's orderly close.
    val closes = generateSequence { events.poll(5, SECONDS) }.first { it.first == "onTcpClose" }
    assertEquals(mapOf("id" to 2, "error" to ""), closes.second)
    assertNull(events.poll(300, MILLISECONDS))
  }

  @Test
  fun connectAgainOrCloseWhilePendingLeavesNoOtherConnectionOpen() {
    val old = StandInChatServer()
    connect(old, 1)
    // Connecting again with id 1 must end the old connection.
    connect(StandInChatServer(), 1)
    assertTrue(old.ended.await(5, SECONDS))
    // Nobody accepts on this server again, so the connect may still be pending when id 2 is
    // closed.
    val pending = definition.callAsync("connect", 2, loopback, old.port, 2000)
    definition.call("close", 2)
    // Either outcome of the promise is fine; this only waits for it to settle before checking that
    // id 2 left no socket behind.
    runCatching { pending.result.get(5, SECONDS) }
    assertEquals(setOf(1), module.sockets.keys)
  }

  @Test
  fun destroyClosesEveryConnection() {
    val servers = List(2) { StandInChatServer() }
    // The connections get ids 0 and 1.
    servers.forEachIndexed { id, server -> connect(server, id) }
    definition.destroy()
    servers.forEach { assertTrue(it.ended.await(5, SECONDS)) }
  }

  private fun startedService(): PalaceKeepAliveService {
    val intent = shadowOf(app).nextStartedService
    assertEquals(PalaceKeepAliveService::class.java.name, intent.component!!.className)
    // Runs onStartCommand with the recorded intent, so the notification comes from the title and
    // text extras.
    return Robolectric.buildService(PalaceKeepAliveService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun startKeepAliveShowsTitleAndTextInForegroundNotification() {
    definition.call("startKeepAlive", "Palace", "Connected to Mansion")
    val extras = shadowOf(startedService()).lastForegroundNotification.extras
    assertEquals("Palace", extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Connected to Mansion", extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun keepAliveDoesNothingWithoutReactContext() {
    // With no reactContext, startKeepAlive must not request any service start.
    module.appContext = AppContext(null)
    definition.call("startKeepAlive", "Palace", "text")
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun stopKeepAliveStopsTheService() {
    definition.call("stopKeepAlive")
    assertEquals(PalaceKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun removingTheTaskRequestsTheCloseUrlAndStopsTheService() {
    val requests = LinkedBlockingQueue<String>()
    val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    http.createContext("/") { exchange ->
      requests.add("${exchange.requestMethod} ${exchange.requestURI}")
      // A length of -1 sends the 204 with no body.
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    }
    http.start()
    definition.call("setCloseUrl", "http://$loopback:${http.address.port}/close?user=1")
    definition.call("startKeepAlive", "Palace", "text")
    // onTaskRemoved is called directly, as the system would when the task is swiped away.
    val service = startedService().apply { onTaskRemoved(null) }
    assertEquals("GET /close?user=1", requests.poll(5, SECONDS))
    // stopSelf runs on the request thread after the reply, so this waits up to about 5 seconds for
    // it.
    repeat(50) { if (!shadowOf(service).isStoppedBySelf) Thread.sleep(100) }
    assertTrue(shadowOf(service).isStoppedBySelf)
    http.stop(0)
  }
}
