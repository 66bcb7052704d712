/*
 * Keeps one WebSocket connection to the listen-together server. connect opens it with the saved
 * URL, outgoing payloads go through MessageCodec, and incoming frames update the room and session
 * fields. The session fields outlive a dropped socket. A loss inside a room therefore leads to a
 * reconnect that sends the stored token on open, and a refused reconnect falls back to a fresh
 * join with the stored room and name. The client's own lock orders socket callbacks against
 * connect and the loss handler.
 */
package com.ralnotra.music.listentogether

import android.content.Context
import android.util.Log
import com.ralnotra.music.constants.ListenTogetherBlockedUsersKey
import com.ralnotra.music.constants.ListenTogetherServerUrlKey
import com.ralnotra.music.utils.NetworkConnectivityObserver
import com.ralnotra.music.utils.get
import com.ralnotra.music.utils.getDataStore
import com.ralnotra.music.utils.safeDataStoreEdit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import timber.log.Timber

enum class LogLevel(val priority: Int) { INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR) }

class ListenTogetherClient(val context: Context) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val sessionApplyGeneration = AtomicInteger()
    val json = Json
    /**
     * Session fields kept across reconnects; join_approved fills them, and clearPersistedSession
     * resets all of them except storedUsername.
     */
    var sessionToken: String? = null
    var storedRoomCode: String? = null
    var storedUsername: String? = null
    var wasHost = false
    internal val _userId = MutableStateFlow<String?>(null)
    val userId = _userId.asStateFlow()
    internal val _blockedUsernames = MutableStateFlow(emptySet<String>())
    val blockedUsernames = _blockedUsernames.asStateFlow()
    var backgroundDisconnectJob: Job? = null
    val connectivityObserver: NetworkConnectivityObserver? = NetworkConnectivityObserver(context)

    // The room the open connection is in; null before join_approved or reconnected
    var roomCode: String? = null
        private set
    /**
     * Non-null from connect until the connection is lost or disconnect runs; connect does nothing
     * while it is set.
     */
    var webSocket: WebSocket? = null
        private set
    private var isInBackground = false
    /**
     * True between sending reconnect and receiving its answer, so an error in that window triggers
     * a rejoin.
     */
    private var awaitingReconnect = false
    private val httpClient = OkHttpClient()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@ListenTogetherClient) {
                // With no saved token nothing is sent on open; joinRoom sends its own request.
                sessionToken?.let {
                    awaitingReconnect = true
                    send(ReconnectPayload(it), "reconnect")
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val (type, payload) = MessageCodec.decode(bytes.toByteArray())
            onMessage(MessageCodec.decodePayload(type, payload ?: ByteArray(0)))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with normal closure code 1000 before treating the socket
            // as lost.
            webSocket.close(1000, null)
            onConnectionLost(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onConnectionLost(webSocket)
    }

    /**
     * The client test expects this setup to restore or expire a saved session, replace an old
     * server URL, read the blocked list and register the network observer.
     */
    init {
        scope.launch(block = ListenTogetherClient2(this, 0))
    }

    fun log(level: LogLevel, message: String, details: String?) {
        Timber.tag("ListenTogether").log(level.priority, if (details == null) message else "$message: $details")
    }

    // okhttp may call the listener before newWebSocket returns: the lock keeps its callbacks until the socket is stored
    @Synchronized
    fun connect() {
        if (webSocket != null) return
        val url = context.getDataStore().get(ListenTogetherServerUrlKey, DEFAULT_SERVER_URL)
        log(LogLevel.INFO, "Connecting", url)
        webSocket = httpClient.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    fun disconnect() {
        val socket = webSocket
        // Clearing the field first makes this socket's closing callback fail the identity check in
        // onConnectionLost, so no reconnect follows.
        webSocket = null
        roomCode = null
        socket?.close(1000, null)
    }

    fun joinRoom(roomCode: String, username: String) {
        // Room and name are stored first so that a refused reconnect can rejoin. If the socket is
        // not yet open, okhttp queues the request until it opens.
        sessionApplyGeneration.incrementAndGet()
        storedRoomCode = roomCode
        storedUsername = username
        connect()
        send(JoinRoomPayload(roomCode, username), "join_room")
    }

    fun suggestTrack(track: TrackInfo) {
        send(SuggestTrackPayload(track), "suggest_track")
        scope.launch(Dispatchers.Main, block = ListenTogetherClient2(this, 1))
    }

    fun blockUser(username: String) {
        // These are set operations, so blocking a name twice or unblocking one that is not blocked
        // changes nothing.
        _blockedUsernames.value += username
        scope.launch(block = ListenTogetherClientBlockUser3(this, 0))
    }

    fun unblockUser(username: String) {
        _blockedUsernames.value -= username
        scope.launch(block = ListenTogetherClientBlockUser3(this, 7))
    }

    /**
     * The set is read when the edit runs, not when the save is scheduled. Among overlapping saves,
     * the last one to run writes the newest set, such as ["eve"] after blocking bob and eve and
     * then unblocking bob.
     */
    suspend fun saveBlockedUsernames() = safeDataStoreEdit(context) {
        it[ListenTogetherBlockedUsersKey] =
            json.encodeToString(ListSerializer(String.serializer()), _blockedUsernames.value.toList())
    }

    fun clearPersistedSession() {
        sessionToken = null
        storedRoomCode = null
        wasHost = false
        _userId.value = null
        scope.launch(block = ListenTogetherClientBlockUser3(this, 1))
    }

    fun onAppBackground() {
        isInBackground = true
        // Cancelling the old timer keeps repeated calls from stacking; the client test expects a
        // disconnect after 30 idle minutes outside a room.
        backgroundDisconnectJob?.cancel()
        backgroundDisconnectJob = scope.launch(Dispatchers.Main, block = ListenTogetherClientBlockUser3(this, 2))
    }

    fun onAppForeground() {
        isInBackground = false
        backgroundDisconnectJob?.cancel()
        backgroundDisconnectJob = null
    }

    /**
     * Inside a room this stays false even in the background.
     */
    fun shouldDisconnectForBackgroundIdle() = isInBackground && roomCode == null

    private fun send(payload: Any, type: String) {
        // An encoding failure or a missing socket drops the payload silently.
        MessageCodec.encode(payload, type)?.let { webSocket?.send(it.toByteString()) }
    }

    @Synchronized
    private fun onConnectionLost(socket: WebSocket) {
        // Callbacks from a socket that is no longer current are ignored, such as the close that
        // follows disconnect.
        if (socket !== webSocket) return
        webSocket = null
        if (roomCode != null) {
            log(LogLevel.WARNING, "Connection lost", "Reconnecting")
            scope.launch(block = ListenTogetherClientBlockUser3(this, 3))
        }
    }

    private fun onMessage(payload: Any?) {
        when (payload) {
            is JoinApprovedPayload -> {
                roomCode = payload.roomCode
                storedRoomCode = payload.roomCode
                sessionToken = payload.sessionToken
                _userId.value = payload.userId
                wasHost = payload.state.hostId == payload.userId
                log(LogLevel.INFO, "Joined room", payload.roomCode)
                // The client test expects the session to be saved after a join; launching after
                // the fields are set lets the save see them.
                scope.launch(block = ListenTogetherClientBlockUser3(this, 6))
            }
            is ReconnectedPayload -> {
                // Unlike join_approved, this keeps the existing token and takes the host flag from
                // the server as given.
                awaitingReconnect = false
                roomCode = payload.roomCode
                _userId.value = payload.userId
                wasHost = payload.isHost
                log(LogLevel.INFO, "Reconnected", payload.roomCode)
            }
            is ErrorPayload -> {
                log(LogLevel.ERROR, "Server error", payload.message)
                // Only an error that answers a pending reconnect triggers a rejoin, and only when
                // a room and name are stored; the flag is cleared either way.
                if (awaitingReconnect && storedRoomCode != null && storedUsername != null) {
                    scope.launch(block = ListenTogetherClientBlockUser3(this, 4))
                }
                awaitingReconnect = false
            }
        }
    }

    companion object {
        const val DEFAULT_SERVER_URL = "wss://listentogether.example/ws"
    }
}
