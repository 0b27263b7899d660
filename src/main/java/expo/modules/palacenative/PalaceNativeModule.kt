/*
 * Bridges raw TCP sockets to JavaScript as an Expo module, with each connection keyed by a
 * caller-chosen id. connect registers a socket, connects on a dedicated thread, then loops reading
 * and sends every chunk as a base64 onTcpData event. The same loop parses 12-byte-headed frames
 * only to answer ping frames itself. Writes from JS and ping replies share one single-thread
 * executor per id, so they go out in order. A reader reports onTcpClose only while its socket is
 * still the one mapped to its id, so close or reconnect silences it. Separate functions start and
 * stop a keep-alive service.
 */
package expo.modules.palacenative

import android.content.Intent
import android.os.Build
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.text.Charsets

class PalaceNativeModule : Module() {
  /**
   * Touched from JS calls and from reader threads, hence concurrent maps.
   */
  internal val sockets = ConcurrentHashMap<Int, Socket>()
  internal val writers = ConcurrentHashMap<Int, ExecutorService>()

  /**
   * Removing from both maps makes later write calls for this id return early; an unknown id does
   * nothing.
   */
  internal fun cleanup(id: Int) {
    writers.remove(id)?.shutdown()
    sockets.remove(id)?.let { try { it.close() } catch (_: Exception) {} }
  }

  override fun definition() = ModuleDefinition {
    Name("PalaceNative")

    Events("onTcpData", "onTcpClose")

    AsyncFunction("connect") { id: Int, host: String, port: Int, timeoutMs: Int, promise: Promise ->
      cleanup(id)
      val socket = Socket()
      // Registered before connecting so close can reach the socket mid-connect; closing makes
      // connect throw and the promise reject.
      sockets[id] = socket
      thread(name = "palace-tcp-$id") {
        try {
          socket.tcpNoDelay = true
          socket.keepAlive = true
          socket.connect(InetSocketAddress(host, port), timeoutMs)
        } catch (e: Exception) {
          sockets.remove(id, socket)
          try { socket.close() } catch (_: Exception) {}
          promise.reject("E_CONNECT", e.message ?: "connect failed", e)
          return@thread
        }

        // The writer exists only after a successful connect, so earlier writes are dropped.
        writers[id] = Executors.newSingleThreadExecutor()
        promise.resolve(null)

        try {
          val input = socket.getInputStream()
          val readBuffer = ByteArray(65536)
          var accumulator = byteArrayOf()
          var littleEndian: Boolean? = null
          var idBytesTemplate = ByteArray(4)

          while (true) {
            val n = input.read(readBuffer)
            if (n < 0) break
            if (n == 0) continue

            sendEvent(
              "onTcpData",
              mapOf(
                "id" to id,
                "data" to Base64.encodeToString(readBuffer, 0, n, Base64.NO_WRAP)
              )
            )

            // Frames are a 4-byte type, a 4-byte length and 4 more header bytes, followed by the
            // payload.
            accumulator = accumulator + readBuffer.copyOfRange(0, n)
            var offset = 0

            while (accumulator.size - offset >= 12) {
              val type = String(accumulator, offset, 4, Charsets.ISO_8859_1)

              // The first frame fixes the byte order, little-endian when its type is "ryit", and
              // its last header bytes are kept for echoing in pong replies.
              if (littleEndian == null) {
                littleEndian = (type == "ryit")
                idBytesTemplate = accumulator.copyOfRange(offset + 8, offset + 12)
              }

              val lengthBuf = java.nio.ByteBuffer.wrap(accumulator, offset + 4, 4).order(
                if (littleEndian) java.nio.ByteOrder.LITTLE_ENDIAN
                else java.nio.ByteOrder.BIG_ENDIAN
              )
              val dataLen = lengthBuf.int
              // A negative length counts as zero; a length of 20 needs 32 buffered bytes before
              // the frame is consumed.
              val totalLen = 12 + max(0, dataLen)

              if (accumulator.size - offset < totalLen) break

              offset += totalLen

              if (type == "ping" || type == "gnip") {
                // The reply is the type, four zero length bytes and the saved id bytes.
                val responseType = if (littleEndian) "gnop" else "pong"
                val response = responseType.toByteArray(Charsets.ISO_8859_1) +
                  ByteArray(4) +
                  idBytesTemplate
                try {
                  // execute throws once the executor is shut down, which is ignored.
                  writers[id]?.execute {
                    try {
                      val out = socket.getOutputStream()
                      out.write(response)
                      out.flush()
                    } catch (_: Exception) {
                    }
                  }
                } catch (_: Exception) {}
              }
            }

            // Consumed frames are dropped and a partial trailing frame is kept for the next read.
            if (offset > 0) {
              accumulator = accumulator.copyOfRange(offset, accumulator.size)
            }
          }
        } catch (e: Exception) {
          // After close or a reconnect the map holds another socket or none, so no event is sent.
          if (sockets[id] === socket) {
            cleanup(id)
            sendEvent(
              "onTcpClose",
              mapOf("id" to id, "error" to (e.message ?: "socket error"))
            )
          }
          return@thread
        }

        // Socket ended from remote close
        if (sockets[id] === socket) {
          cleanup(id)
          sendEvent(
            "onTcpClose",
            mapOf("id" to id, "error" to "")
          )
        }
      }
    }

    Function("write") { id: Int, base64Data: String ->
      val socket = sockets[id] ?: return@Function
      val executor = writers[id] ?: return@Function
      val data = Base64.decode(base64Data, Base64.NO_WRAP)
      try {
        executor.execute {
          try {
            val out = socket.getOutputStream()
            out.write(data)
            out.flush()
          } catch (_: Exception) {
            // Closing on a failed write makes the reader's read throw, which reports onTcpClose.
            try { socket.close() } catch (_: Exception) {}
          }
        }
      } catch (_: Exception) {
      }
    }

    Function("close") { id: Int ->
      val executor = writers.remove(id)
      val socket = sockets.remove(id)
      if (socket != null) {
        val closeOp = {
          try { socket.shutdownOutput() } catch (_: Exception) {}
          try { socket.close() } catch (_: Exception) {}
        }
        try {
          // Queued behind pending writes so they flush first; without an executor, or if it
          // rejects, the close runs immediately.
          executor?.execute { closeOp() } ?: closeOp()
        } catch (_: Exception) {
          closeOp()
        }
      }
      // shutdown still lets the queued close run.
      executor?.shutdown()
    }

    Function("startKeepAlive") { title: String, text: String ->
      val context = appContext.reactContext ?: return@Function
      val intent = Intent(context, PalaceKeepAliveService::class.java).apply {
        putExtra("title", title)
        putExtra("text", text)
      }
      try {
        // Android O and later require startForegroundService for a service that must go
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
      } catch (_: Exception) {}
    }

    Function("setCloseUrl") { url: String ->
      PalaceKeepAliveService.setCloseUrl(url)
    }

    Function("stopKeepAlive") {
      val context = appContext.reactContext ?: return@Function
      val intent = Intent(context, PalaceKeepAliveService::class.java)
      try {
        context.stopService(intent)
      } catch (_: Exception) {}
    }

    OnDestroy {
      // Keys are copied because cleanup removes entries while iterating.
      sockets.keys.toList().forEach { cleanup(it) }
    }
  }
}
