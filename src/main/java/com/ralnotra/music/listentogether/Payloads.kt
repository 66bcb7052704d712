/*
 * Wire payloads exchanged with the listen-together server, one data class per message type, which
 * MessageCodec turns into frames and back. ListenTogetherClient sends JoinRoomPayload,
 * SuggestTrackPayload and ReconnectPayload. It acts on JoinApprovedPayload, ReconnectedPayload and
 * ErrorPayload; any other decoded payload reaches its onMessage and is ignored there.
 */
package com.ralnotra.music.listentogether

/**
 * A track as the room sees it; album, thumbnail and suggestedBy may be absent.
 */
data class TrackInfo(
    val id: String,
    val title: String,
    val artist: String,
    val album: String?,
    val duration: Long,
    val thumbnail: String?,
    val suggestedBy: String?,
)

data class UserInfo(val userId: String, val username: String, val isHost: Boolean, val isConnected: Boolean)

/**
 * Full room snapshot; after a join the client compares hostId with its own userId to set wasHost.
 */
data class RoomState(
    val roomCode: String,
    val hostId: String,
    val users: List<UserInfo>,
    val currentTrack: TrackInfo?,
    val isPlaying: Boolean,
    val position: Long,
    val lastUpdate: Long,
    val volume: Float,
    val queue: List<TrackInfo>,
    val revision: Long,
)

data class CreateRoomPayload(val username: String)
data class JoinRoomPayload(val roomCode: String, val username: String)
data class ApproveJoinPayload(val userId: String)
data class RejectJoinPayload(val userId: String, val reason: String?)

/**
 * Only action and revision are always present; every other field may be null.
 */
data class PlaybackActionPayload(
    val action: String,
    val trackId: String?,
    val position: Long?,
    val trackInfo: TrackInfo?,
    val insertNext: Boolean?,
    val queue: List<TrackInfo>?,
    val queueTitle: String?,
    val volume: Float?,
    val serverTime: Long?,
    val revision: Long,
    val capturedAtServerTime: Long?,
)

data class PingPayload(val clientTime: Long, val sequence: Long)
data class BufferReadyPayload(val trackId: String)
data class KickUserPayload(val userId: String, val reason: String?)
data class SuggestTrackPayload(val trackInfo: TrackInfo)
data class ApproveSuggestionPayload(val suggestionId: String)
data class RejectSuggestionPayload(val suggestionId: String, val reason: String?)
data class ReconnectPayload(val sessionToken: String)
data class TransferHostPayload(val newHostId: String)
data class RoomCreatedPayload(val roomCode: String, val userId: String, val sessionToken: String)
data class JoinRequestPayload(val userId: String, val username: String)
/**
 * Carries the session token and the initial room state; the client keeps the token for later
 * reconnects.
 */
data class JoinApprovedPayload(val roomCode: String, val userId: String, val sessionToken: String, val state: RoomState)
data class JoinRejectedPayload(val reason: String)
data class KickedPayload(val reason: String)
data class UserJoinedPayload(val userId: String, val username: String)
data class UserLeftPayload(val userId: String, val username: String)
data class UserDisconnectedPayload(val userId: String, val username: String)
data class UserReconnectedPayload(val userId: String, val username: String)

/**
 * The playback part of RoomState, without the room code, host and users.
 */
data class SyncStatePayload(
    val currentTrack: TrackInfo?,
    val isPlaying: Boolean,
    val position: Long,
    val lastUpdate: Long,
    val queue: List<TrackInfo>,
    val volume: Float,
    val revision: Long,
)

data class BufferWaitPayload(val trackId: String, val waitingFor: List<String>)
data class BufferCompletePayload(val trackId: String)
data class SuggestionReceivedPayload(val suggestionId: String, val fromUserId: String, val fromUsername: String, val trackInfo: TrackInfo)
data class SuggestionApprovedPayload(val suggestionId: String, val trackInfo: TrackInfo)
data class SuggestionRejectedPayload(val suggestionId: String, val reason: String?)
/**
 * When this answers a reconnect, the client rejoins with its stored room and name.
 */
data class ErrorPayload(val code: String, val message: String)
data class PongPayload(val clientTime: Long, val serverReceiveTime: Long, val serverSendTime: Long, val sequence: Long)
data class HostChangedPayload(val newHostId: String, val newHostName: String)
/**
 * The client takes isHost as given, without comparing it against state.hostId.
 */
data class ReconnectedPayload(val roomCode: String, val userId: String, val state: RoomState, val isHost: Boolean)
