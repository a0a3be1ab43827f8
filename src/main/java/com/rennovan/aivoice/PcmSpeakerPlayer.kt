/*
 * Streams 16-bit PCM chunks to an AudioTrack in streaming mode that is created on the first
 * accepted write. The first successful writePcm fixes the sample rate and channel layout, and that
 * format stays until stop() releases the track. A failed creation blocks further attempts for a
 * cooldown window. Both public methods are synchronized on the instance, so writes and stop() from
 * different threads run one at a time. Creation and write failures are reported through onDiag
 * rather than thrown.
 */
package com.rennovan.aivoice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock

/**
 * 将下行 Aivoice PCM（S16LE）写入 AudioTrack 实现外放。
 */
class PcmSpeakerPlayer(
    private val appContext: Context,
    private val onDiag: (String) -> Unit,
) {
    /**
     * Set on the first accepted write and cleared by stop(); while it is non-null, its format
     * applies to every later write, whatever sampleRate and channels are passed.
     */
    private var track: AudioTrack? = null

    /** AudioTrack 创建失败的冷却时间戳（ms），避免每一帧都重试 getMinBufferSize/new AudioTrack */
    private var retryAfterAt = 0L
    /**
     * Time of the last heartbeat message, which keeps heartbeats to one per 400 ms window.
     */
    private var lastDiagAt = 0L
    /**
     * Counts every chunk handed to write, including ones where write returned an error code; reset
     * by stop().
     */
    private var frames = 0L
    private var totalBytes = 0L

    @Synchronized
    fun writePcm(data: ByteArray, offset: Int, length: Int, sampleRate: Int, channels: Int) {
        // Empty or negative lengths return before a track is created, so they never trigger
        // creation or the cooldown.
        if (length <= 0) return
        val t = track ?: run {
            val now = SystemClock.elapsedRealtime()
            // During the cooldown the chunk is dropped without a message.
            if (now < retryAfterAt) return
            // A failure stores null into track and arms the cooldown: a failure at 10_000 ms
            // blocks retries until 13_000 ms.
            createTrack(sampleRate, channels).also { track = it } ?: run {
                retryAfterAt = now + RETRY_COOLDOWN_MS
                return
            }
        }
        // 非播放状态的 AudioTrack 不写入，整帧丢弃。
        if (t.playState != AudioTrack.PLAYSTATE_PLAYING) {
            // The track is not restarted here, so later chunks keep being dropped with this
            // message until stop() clears it.
            onDiag("AudioTrack 未在播放(playState=${t.playState})，帧被丢弃")
            return
        }
        try {
            // The return code is only shown in the heartbeat, so a short write or a negative code
            // is not retried.
            val written = t.write(data, offset, length)
            frames += 1
            totalBytes += length
            val now = SystemClock.elapsedRealtime()
            // Example: with lastDiagAt at 9_500, a write at 10_000 logs and moves it to 10_000,
            // and a write at 10_300 does not log.
            if (now - lastDiagAt > 400L) {
                lastDiagAt = now
                onDiag("播放心跳: 帧=$frames 写入字节=$totalBytes playState=${t.playState} writeRc=$written")
            }
        } catch (e: Throwable) {
            onDiag("AudioTrack.write 异常: ${e.message}")
        }
    }

    @Synchronized
    fun stop() {
        try {
            track?.let {
                // Only a playing track is stopped before release; exceptions are swallowed, and
                // the finally block still resets all state.
                if (it.playState == AudioTrack.PLAYSTATE_PLAYING) it.stop()
                it.release()
            }
        } catch (_: Throwable) {
        } finally {
            track = null
            frames = 0
            totalBytes = 0
            // Clearing the cooldown lets the next writePcm try to create a track at once, even
            // after a recent failure.
            retryAfterAt = 0
        }
    }

    private fun createTrack(sampleRate: Int, channels: Int): AudioTrack? {
        // A non-positive rate falls back to DEFAULT_RATE; two or more channels map to stereo, and
        // anything else maps to mono.
        val rate = if (sampleRate > 0) sampleRate else DEFAULT_RATE
        val channelMask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // The audio mode is read only for diagnostic messages; -1 marks a failed lookup.
        val amMode = try {
            (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
        } catch (_: Throwable) { -1 }
        return try {
            val minBuf = AudioTrack.getMinBufferSize(
                rate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
            )
            // Build the track only when the buffer size is a sane positive value.
            if (minBuf <= 0) {
                onDiag("AudioTrack.getMinBufferSize 异常值: $minBuf (rate=$rate ch=$channels)")
                return null
            }
            // 缓冲取 minBuf*4 与 9600 字节中的较大值
            val bufferSize = maxOf(minBuf * 4, 9600)
            val format = AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(channelMask)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .apply {
                    // Because apply is inline, return null here exits createTrack itself after the
                    // track has been released.
                    if (state != AudioTrack.STATE_INITIALIZED) {
                        onDiag("AudioTrack 未初始化(state=$state rate=$rate ch=$channels minBuf=$minBuf buf=$bufferSize amMode=$amMode)")
                        release()
                        return null
                    }
                    setVolume(1.0f)
                    play()
                    // play() 之后读取实际状态，确认已进入 PLAYING
                    if (playState != AudioTrack.PLAYSTATE_PLAYING) {
                        onDiag("AudioTrack 创建后未进入 PLAYING(playState=$playState)")
                        release()
                        return null
                    }
                    onDiag("AudioTrack 创建成功(rate=$rate ch=$channels buf=$bufferSize amMode=$amMode) 外放已启动")
                }
        } catch (e: Throwable) {
            // Any exception from buffer sizing, building or starting ends in null, which writePcm
            // turns into the cooldown.
            onDiag("AudioTrack 创建失败: ${e.message} (rate=$rate ch=$channels amMode=$amMode)")
            null
        }
    }

    companion object {
        private const val DEFAULT_RATE = 24000
        private const val RETRY_COOLDOWN_MS = 3_000L
    }
}
