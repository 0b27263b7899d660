// Stand-in for the chat server that PalaceNativeModule connects to, which cannot be had here.
// It greets its client with a `tiyr` frame whose reference number is the id it gives it, sends
// frames big- or little-endian (the type reversed: `ryit`) and hands those it reads to [received].
package chatserver

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class StandInChatServer(private val littleEndian: Boolean = false) {
  class Frame(val type: String, val reference: Int, val payload: ByteArray)

  private val order = if (littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
  private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  private lateinit var client: Socket
  private var nextId = 1
  val port get() = server.localPort
  val received = LinkedBlockingQueue<Frame>()
  /** Counts down when the connection ends. */
  val ended = CountDownLatch(1)

  /** Accepts one client, greets it and returns the id it gave it. */
  fun accept(): Int {
    client = server.accept()
    val id = nextId++
    send("tiyr", id)
    val input = DataInputStream(client.getInputStream())
    thread(name = "stand-in-chat-server") { readFrames(input) }
    return id
  }

  fun frame(type: String, reference: Int, payload: ByteArray = ByteArray(0)): ByteArray {
    return ByteBuffer.allocate(12 + payload.size).order(order)
      .put(wireType(type).toByteArray(Charsets.ISO_8859_1))
      .putInt(payload.size).putInt(reference).put(payload).array()
  }

  fun send(type: String, reference: Int, payload: ByteArray = ByteArray(0)) = write(frame(type, reference, payload))

  fun write(bytes: ByteArray) {
    client.getOutputStream().apply { write(bytes); flush() }
  }

  fun close() {
    client.close()
    server.close()
  }

  private fun wireType(type: String) = if (littleEndian) type.reversed() else type

  private fun readFrames(input: DataInputStream) {
    val header = ByteArray(12)
    try {
      while (true) {
        input.readFully(header)
        val buffer = ByteBuffer.wrap(header, 4, 8).order(order)
        val length = buffer.int
        val reference = buffer.int
        val payload = ByteArray(length).also { input.readFully(it) }
        received.add(Frame(wireType(String(header, 0, 4, Charsets.ISO_8859_1)), reference, payload))
      }
    } catch (_: Exception) {
    } finally {
      ended.countDown()
    }
  }
}
