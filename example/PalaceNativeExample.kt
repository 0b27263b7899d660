// The start: does the Expo host's part under Robolectric, against the stand-in chat server.
package example

import android.app.Notification
import android.util.Base64
import chatserver.StandInChatServer
import expo.modules.kotlin.AppContext
import expo.modules.palacenative.PalaceKeepAliveService
import expo.modules.palacenative.PalaceNativeModule
import java.net.InetAddress
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs one whole session the way the host would. It connects, trades frames both ways, starts the
 * keep-alive service, sets the close URL, then closes and stops, printing each outcome.
 */
@RunWith(RobolectricTestRunner::class)
class PalaceNativeExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The listener is set before definition() so every event the module sends is printed as it
    // arrives.
    val module = PalaceNativeModule().apply {
      appContext = AppContext(app)
      eventListener = { name, body -> println("event $name $body") }
    }
    val definition = module.definition()
    // With littleEndian = true the server writes integers little-endian and frame types reversed,
    // so "ping" goes out as "gnip".
    val server = StandInChatServer(littleEndian = true)
    println("module ${definition.name}, server port ${server.port}")

    // callAsync adds the Promise as the fifth argument. Its result is read only after accept()
    // takes the connection and sends the greeting.
    val promise = definition.callAsync("connect", 1, InetAddress.getLoopbackAddress().hostAddress, server.port, 5000)
    val clientId = server.accept()
    println("connect resolved: ${promise.result.get(5, SECONDS)}, client id $clientId")
    server.send("ping", 0)
    // The frame is built in the server's own byte order so the server can parse it back, then
    // Base64-encoded without line breaks.
    definition.call("write", 1, Base64.encodeToString(server.frame("talk", clientId, "hello".toByteArray()), Base64.NO_WRAP))
    // Two frames are expected: the pong answering the ping and the talk frame written above. Their
    // order is not fixed.
    repeat(2) {
      val frame = server.received.poll(5, SECONDS)!!
      println("server got ${frame.type} ${frame.reference} \"${String(frame.payload)}\"")
    }

    definition.call("startKeepAlive", "Palace", "Connected to the server")
    // Robolectric only records the start intent, so the service is built and started by hand to
    // read its notification.
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(PalaceKeepAliveService::class.java, intent).create().startCommand(0, 1).get()
    val extras = shadowOf(service).lastForegroundNotification.extras
    println("notification: ${extras.getString(Notification.EXTRA_TITLE)} / ${extras.getString(Notification.EXTRA_TEXT)}")
    definition.call("setCloseUrl", "http://localhost:${server.port}/close")

    definition.call("close", 1)
    // ended counts down once the server's reader sees the stream end.
    println("connection ended: ${server.ended.await(5, SECONDS)}")
    definition.call("stopKeepAlive")
    println("stopped ${shadowOf(app).nextStoppedService.component!!.className}")
  }
}
