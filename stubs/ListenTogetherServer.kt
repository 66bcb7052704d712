// Stand-in for the Listen Together sync server, which is not part of this fragment: a plain WebSocket server on
// loopback (okhttp's mockwebserver) that answers join_room with join_approved, and reconnect with reconnected
// for a token it issued and with error otherwise. Used by the tests and the Launcher.
package com.ralnotra.music.listentogether

import com.google.protobuf.MessageLite
import com.ralnotra.music.listentogether.proto.Listentogether as Lt
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class ListenTogetherServer : AutoCloseable {
    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, Lt.RoomState>()
    val received = CopyOnWriteArrayList<String>()
    val sockets = CopyOnWriteArrayList<WebSocket>()
    val url: String

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val (type, payload) = MessageCodec.decode(bytes.toByteArray())
            received += type
            if (type == "join_room") {
                val join = Lt.JoinRoomPayload.parseFrom(payload)
                val token = UUID.randomUUID().toString()
                val user = Lt.UserInfo.newBuilder().setUserId(UUID.randomUUID().toString()).setUsername(join.username)
                    .setIsHost(true).setIsConnected(true)
                val state = Lt.RoomState.newBuilder().setRoomCode(join.roomCode).setHostId(user.userId).addUsers(user).build()
                sessions[token] = state
                webSocket.send(
                    "join_approved",
                    Lt.JoinApprovedPayload.newBuilder().setRoomCode(join.roomCode).setUserId(user.userId)
                        .setSessionToken(token).setState(state).build(),
                )
            } else if (type == "reconnect") {
                val state = sessions[Lt.ReconnectPayload.parseFrom(payload).sessionToken]
                if (state == null) {
                    webSocket.send("error", Lt.ErrorPayload.newBuilder().setCode("session_not_found").setMessage("Unknown session").build())
                } else {
                    webSocket.send(
                        "reconnected",
                        Lt.ReconnectedPayload.newBuilder().setRoomCode(state.roomCode).setUserId(state.hostId)
                            .setState(state).setIsHost(true).build(),
                    )
                }
            }
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        url = server.url("/").toString().replaceFirst("http", "ws")
    }

    private fun WebSocket.send(type: String, payload: MessageLite) = send(
        Lt.Envelope.newBuilder().setType(type).setPayload(payload.toByteString()).build().toByteArray().toByteString(),
    )

    override fun close() = server.shutdown()
}
