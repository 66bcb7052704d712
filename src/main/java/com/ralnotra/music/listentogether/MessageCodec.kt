/*
 * Converts the app's payload objects to and from protobuf messages that travel inside an Envelope
 * carrying a type string, the payload bytes and a compressed flag. On the sending side, encode
 * picks a proto builder by the payload's class, serializes it, optionally gzips it and wraps it.
 * On the receiving side, decode unwraps the envelope and undoes compression, and decodePayload
 * then picks a parser by the type string and builds the app-side object. The decode result must go
 * through decodePayload to become an object. The TrackInfo and RoomState converters are shared by
 * both directions, and null optional strings travel as empty strings that come back as null.
 */
package com.ralnotra.music.listentogether

import com.google.protobuf.ByteString
import com.ralnotra.music.listentogether.proto.Listentogether as Lt
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Holds no state, so each call depends only on its arguments.
 */
object MessageCodec {
    /**
     * Returns the serialized Envelope bytes, or null when the payload's class has no mapping. A
     * null payload yields an envelope with an empty payload.
     */
    fun encode(payload: Any?, type: String): ByteArray? {
        val payloadBytes =
            payload?.let {
                // Nullable optional fields are replaced by defaults such as "", 0 or 1.0f before
                // being set, because protobuf-java builder setters reject null.
                val msg =
                    when (it) {
                        is CreateRoomPayload ->
                            Lt.CreateRoomPayload
                                .newBuilder()
                                .setUsername(it.username)
                                .build()
                        is JoinRoomPayload ->
                            Lt.JoinRoomPayload
                                .newBuilder()
                                .setRoomCode(it.roomCode)
                                .setUsername(it.username)
                                .build()
                        is ApproveJoinPayload ->
                            Lt.ApproveJoinPayload
                                .newBuilder()
                                .setUserId(it.userId)
                                .build()
                        is RejectJoinPayload ->
                            Lt.RejectJoinPayload
                                .newBuilder()
                                .setUserId(it.userId)
                                .setReason(it.reason ?: "")
                                .build()
                        is PlaybackActionPayload ->
                            Lt.PlaybackActionPayload
                                .newBuilder()
                                .setAction(it.action)
                                .setPosition(it.position ?: 0L)
                                .setInsertNext(it.insertNext ?: false)
                                .setVolume(it.volume ?: 1.0f)
                                .setServerTime(it.serverTime ?: 0L)
                                .setRevision(it.revision)
                                .setCapturedAtServerTime(it.capturedAtServerTime ?: 0L)
                                .apply {
                                    // Each optional field is copied into a local so the null check
                                    // smart-casts it. Fields left null are not set and keep the
                                    // proto default, which decodePayload turns back into null
                                    // through ifEmpty or its zero checks.
                                    val trackId = it.trackId
                                    if (trackId != null) setTrackId(trackId)
                                    val trackInfo = it.trackInfo
                                    if (trackInfo != null) setTrackInfo(trackInfoToProto(trackInfo))
                                    val queueTitle = it.queueTitle
                                    if (queueTitle != null) setQueueTitle(queueTitle)
                                    // A null queue and an empty queue both encode to no entries,
                                    // and decodePayload returns an empty list for either, never
                                    // null.
                                    val queue = it.queue
                                    if (queue != null) {
                                        for (track in queue) {
                                            addQueue(trackInfoToProto(track))
                                        }
                                    }
                                }.build()
                        is PingPayload ->
                            Lt.PingPayload
                                .newBuilder()
                                .setClientTime(it.clientTime)
                                .setSequence(it.sequence)
                                .build()
                        is BufferReadyPayload ->
                            Lt.BufferReadyPayload
                                .newBuilder()
                                .setTrackId(it.trackId)
                                .build()
                        is KickUserPayload ->
                            Lt.KickUserPayload
                                .newBuilder()
                                .setUserId(it.userId)
                                .setReason(it.reason ?: "")
                                .build()
                        is SuggestTrackPayload ->
                            Lt.SuggestTrackPayload
                                .newBuilder()
                                .setTrackInfo(trackInfoToProto(it.trackInfo))
                                .build()
                        is ApproveSuggestionPayload ->
                            Lt.ApproveSuggestionPayload
                                .newBuilder()
                                .setSuggestionId(it.suggestionId)
                                .build()
                        is RejectSuggestionPayload ->
                            Lt.RejectSuggestionPayload
                                .newBuilder()
                                .setSuggestionId(it.suggestionId)
                                .setReason(it.reason ?: "")
                                .build()
                        is ReconnectPayload ->
                            Lt.ReconnectPayload
                                .newBuilder()
                                .setSessionToken(it.sessionToken)
                                .build()
                        is TransferHostPayload ->
                            Lt.TransferHostPayload
                                .newBuilder()
                                .setNewHostId(it.newHostId)
                                .build()
                        else -> {
                            // This return leaves encode itself, not just the let lambda, because
                            // let is inline. An unknown payload class therefore sends nothing
                            // rather than an empty envelope.
                            Timber.w("Unsupported payload type: ${it::class.simpleName}")
                            return null
                        }
                    }
                // For a null payload the elvis below supplies zero bytes, which decodePayload
                // treats as "no payload".
                msg.toByteArray()
            } ?: ByteArray(0)

        // Larger payloads are gzipped, but only kept compressed if that actually saves space
        val shouldCompress = payloadBytes.size > 100
        var compressedPayload: ByteArray? = null
        var compressedFlag = false
        if (shouldCompress) {
            val bos = ByteArrayOutputStream()
            // use closes the gzip stream, which flushes the remaining deflate data and writes the
            // trailer. Reading bos before the close would give truncated gzip data.
            GZIPOutputStream(bos).use { it.write(payloadBytes) }
            val candidate = bos.toByteArray()
            if (candidate.size < payloadBytes.size) {
                compressedPayload = candidate
                compressedFlag = true
            }
        }

        val finalPayload = compressedPayload ?: payloadBytes

        // The compressed flag is the only signal decode has that the payload must be gunzipped, so
        // it must match the bytes actually stored.
        return Lt.Envelope
            .newBuilder()
            .setType(type)
            .setPayload(ByteString.copyFrom(finalPayload))
            .setCompressed(compressedFlag)
            .build()
            .toByteArray()
    }

    /**
     * Returns the envelope type and the payload bytes, decompressed when flagged. The second value
     * is always non-null here despite the nullable type. Malformed envelope bytes make parseFrom
     * throw, and that exception is not caught in this method.
     */
    fun decode(data: ByteArray): Pair<String, ByteArray?> {
        val envelope = Lt.Envelope.parseFrom(data)
        val type = envelope.type
        var payloadBytes = envelope.payload.toByteArray()
        if (envelope.compressed) {
            // On decompression failure the raw payload is passed on unchanged
            val decompressed =
                try {
                    // readBytes drains the stream to its end, so the whole original payload is
                    // restored in one array.
                    GZIPInputStream(ByteArrayInputStream(payloadBytes)).use { gis ->
                        gis.readBytes()
                    }
                } catch (e: Exception) {
                    Timber.tag("MessageCodec").e(e, "Failed to decompress data")
                    null
                }
            if (decompressed != null) payloadBytes = decompressed
        }
        return type to payloadBytes
    }

    fun decodePayload(
        type: String,
        bytes: ByteArray,
    ): Any? {
        // Empty bytes give null. This matches encode's empty payload for a null input, but it also
        // means any message whose fields all hold proto defaults serializes to zero bytes and
        // arrives as null. For example, a join_rejected with an empty reason yields null rather
        // than JoinRejectedPayload.
        if (bytes.isEmpty()) return null
        // The type string alone selects the parser. Unknown types give null, and a parse failure
        // on mismatched bytes throws out of this method.
        return when (type) {
            "room_created" -> {
                val p = Lt.RoomCreatedPayload.parseFrom(bytes)
                RoomCreatedPayload(roomCode = p.roomCode, userId = p.userId, sessionToken = p.sessionToken)
            }
            "join_request" -> {
                val p = Lt.JoinRequestPayload.parseFrom(bytes)
                JoinRequestPayload(userId = p.userId, username = p.username)
            }
            "join_approved" -> {
                val p = Lt.JoinApprovedPayload.parseFrom(bytes)
                JoinApprovedPayload(
                    roomCode = p.roomCode,
                    userId = p.userId,
                    sessionToken = p.sessionToken,
                    state = protoToRoomState(p.state),
                )
            }
            "join_rejected" -> {
                val p = Lt.JoinRejectedPayload.parseFrom(bytes)
                JoinRejectedPayload(reason = p.reason)
            }
            "kicked" -> {
                val p = Lt.KickedPayload.parseFrom(bytes)
                KickedPayload(reason = p.reason)
            }
            "user_joined" -> {
                val p = Lt.UserJoinedPayload.parseFrom(bytes)
                UserJoinedPayload(userId = p.userId, username = p.username)
            }
            "user_left" -> {
                val p = Lt.UserLeftPayload.parseFrom(bytes)
                UserLeftPayload(userId = p.userId, username = p.username)
            }
            "user_disconnected" -> {
                val p = Lt.UserDisconnectedPayload.parseFrom(bytes)
                UserDisconnectedPayload(userId = p.userId, username = p.username)
            }
            "user_reconnected" -> {
                val p = Lt.UserReconnectedPayload.parseFrom(bytes)
                UserReconnectedPayload(userId = p.userId, username = p.username)
            }
            "sync_state" -> {
                val p = Lt.SyncStatePayload.parseFrom(bytes)
                SyncStatePayload(
                    currentTrack = if (p.hasCurrentTrack()) protoToTrackInfo(p.currentTrack) else null,
                    isPlaying = p.isPlaying,
                    position = p.position,
                    lastUpdate = p.lastUpdate,
                    queue = p.queueList.map { protoToTrackInfo(it) },
                    volume = p.volume,
                    revision = p.revision,
                )
            }
            "sync_playback" -> {
                val p = Lt.PlaybackActionPayload.parseFrom(bytes)
                // Proto3 cannot tell an unset position from 0. A 0 is kept as a real position only
                // for play, pause and seek, where the start of the track is meaningful. For
                // example, seek with 0 gives 0, while an action such as skip with 0 gives null.
                val position = if (p.position != 0L || p.action == "play" || p.action == "pause" || p.action == "seek") p.position else null
                // The other zero defaults are mapped back to null the same way: false insertNext,
                // empty strings, a volume on any action other than set_volume, and non-positive
                // server times. revision is passed through as is.
                PlaybackActionPayload(
                    action = p.action,
                    trackId = p.trackId.ifEmpty { null },
                    position = position,
                    trackInfo = if (p.hasTrackInfo()) p.trackInfo?.let { protoToTrackInfo(it) } else null,
                    insertNext = if (p.insertNext) p.insertNext else null,
                    queue = p.queueList.map { protoToTrackInfo(it) },
                    queueTitle = p.queueTitle.ifEmpty { null },
                    volume = if (p.action == "set_volume") p.volume else null,
                    serverTime = if (p.serverTime > 0L) p.serverTime else null,
                    revision = p.revision,
                    capturedAtServerTime = if (p.capturedAtServerTime > 0L) p.capturedAtServerTime else null,
                )
            }
            "buffer_wait" -> {
                val p = Lt.BufferWaitPayload.parseFrom(bytes)
                BufferWaitPayload(trackId = p.trackId, waitingFor = p.waitingForList)
            }
            "buffer_complete" -> {
                val p = Lt.BufferCompletePayload.parseFrom(bytes)
                BufferCompletePayload(trackId = p.trackId)
            }
            "suggestion_received" -> {
                val p = Lt.SuggestionReceivedPayload.parseFrom(bytes)
                SuggestionReceivedPayload(
                    suggestionId = p.suggestionId,
                    fromUserId = p.fromUserId,
                    fromUsername = p.fromUsername,
                    trackInfo = protoToTrackInfo(p.trackInfo),
                )
            }
            "suggestion_approved" -> {
                val p = Lt.SuggestionApprovedPayload.parseFrom(bytes)
                SuggestionApprovedPayload(suggestionId = p.suggestionId, trackInfo = protoToTrackInfo(p.trackInfo))
            }
            "suggestion_rejected" -> {
                val p = Lt.SuggestionRejectedPayload.parseFrom(bytes)
                SuggestionRejectedPayload(suggestionId = p.suggestionId, reason = p.reason.ifEmpty { null })
            }
            "error" -> {
                val p = Lt.ErrorPayload.parseFrom(bytes)
                ErrorPayload(code = p.code, message = p.message)
            }
            "pong" -> {
                val p = Lt.PongPayload.parseFrom(bytes)
                PongPayload(
                    clientTime = p.clientTime,
                    serverReceiveTime = p.serverReceiveTime,
                    serverSendTime = p.serverSendTime,
                    sequence = p.sequence,
                )
            }
            "host_changed" -> {
                val p = Lt.HostChangedPayload.parseFrom(bytes)
                HostChangedPayload(newHostId = p.newHostId, newHostName = p.newHostName)
            }
            "reconnected" -> {
                val p = Lt.ReconnectedPayload.parseFrom(bytes)
                ReconnectedPayload(
                    roomCode = p.roomCode,
                    userId = p.userId,
                    state = protoToRoomState(p.state),
                    isHost = p.isHost,
                )
            }
            else -> null
        }
    }

    /**
     * Used by both join_approved and reconnected. Users and queue map to lists that may be empty,
     * and currentTrack is null only when the proto has no track set.
     */
    fun protoToRoomState(proto: Lt.RoomState): RoomState =
        RoomState(
            roomCode = proto.roomCode,
            hostId = proto.hostId,
            users = proto.usersList.map { UserInfo(userId = it.userId, username = it.username, isHost = it.isHost, isConnected = it.isConnected) },
            currentTrack = if (proto.hasCurrentTrack()) proto.currentTrack?.let { protoToTrackInfo(it) } else null,
            isPlaying = proto.isPlaying,
            position = proto.position,
            lastUpdate = proto.lastUpdate,
            volume = proto.volume,
            queue = proto.queueList.map { protoToTrackInfo(it) },
            revision = proto.revision,
        )

    /**
     * Only album, thumbnail and suggestedBy turn empty strings into null. An empty id, title or
     * artist stays as "".
     */
    fun protoToTrackInfo(proto: Lt.TrackInfo): TrackInfo =
        TrackInfo(
            id = proto.id,
            title = proto.title,
            artist = proto.artist,
            album = proto.album.ifEmpty { null },
            duration = proto.duration,
            thumbnail = proto.thumbnail.ifEmpty { null },
            suggestedBy = proto.suggestedBy.ifEmpty { null },
        )

    /**
     * Inverse of protoToTrackInfo. Null optional strings become "", so a round trip restores them.
     * For example, album null is sent as "" and read back as null.
     */
    fun trackInfoToProto(track: TrackInfo): Lt.TrackInfo =
        Lt.TrackInfo
            .newBuilder()
            .setId(track.id)
            .setTitle(track.title)
            .setArtist(track.artist)
            .setAlbum(track.album ?: "")
            .setDuration(track.duration)
            .setThumbnail(track.thumbnail ?: "")
            .setSuggestedBy(track.suggestedBy ?: "")
            .build()
}
