/*
 * Connects the AOQ client SDK to a single event callback and turns SDK callbacks, failures and
 * logs into named events with map payloads. initSdk must succeed before startSession, because
 * every later call reads the shared engine field and bails out while it is null. startSession sets
 * codecs, relays and tracks, connects, and then starts capture and playback; remote PCM arrives
 * through audioFrameListener and goes to speaker. stopSession disconnects and stops only what the
 * start flags say was started. release also destroys the SDK engine, so initSdk must run again
 * before the next session.
 */
package com.rennovan.aivoice

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.alibaba.aoq.clientsdk.AoqClientEngine
import com.alibaba.aoq.clientsdk.AoqClientListener

/**
 * 真实接入 AOQ SDK 的 Aivoice 引擎。
 *
 * 任何失败路径都通过 [onEvent] 透传到 JS。
 */
class AoqAivoiceEngine(
    private val appContext: Context,
    private val onEvent: (event: String, payload: Map<String, Any?>) -> Unit,
) : AivoiceEngine {

    companion object {
        private const val TAG = "Aivoice"
    }

    /**
     * Null until initSdk succeeds and again after release; every session and control method checks
     * it first.
     */
    private var engine: AoqClientEngine? = null
    /**
     * Together with playerStarted, set from startSession's return codes so that stopSession only
     * stops what actually started.
     */
    private var captureStarted = false
    private var playerStarted = false
    // true 表示已收到 AOQ 连接状态 Connected
    private var connected = false

    /**
     * Log lines from the speaker player are sent on as onLog events, not written to Logcat.
     */
    private val speaker = PcmSpeakerPlayer(appContext) { msg ->
        onEvent("onLog", mapOf("msg" to msg))
    }

    /**
     * Keeps the first-frame log to once per session; stopSession clears it so the next session
     * logs its first frame again.
     */
    private var firstFrameLogged = false

    // AOQ 事件回调
    private val listener = object : AoqClientListener {
        override fun onConnectionStatusChange(status: AoqClientEngine.AoqConnectionStatus) {
            // The when covers the four statuses, and each becomes a lowercase string in the
            // onStatusChange payload.
            val str = when (status) {
                AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected -> "disconnected"
                AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnecting -> "connecting"
                AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected -> "connected"
                AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed -> "failed"
            }
            // True only for Connected; any other status, including Connecting, clears it, and
            // stopSession clears it too.
            connected = status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected
            onEvent("onStatusChange", mapOf("status" to str))
        }

        override fun onDataMsg(msg: AoqClientEngine.AoqDataMsg) {
            // A message with null data reaches JS as an empty string, not as null.
            val payload = msg.data?.let { String(it, Charsets.UTF_8) } ?: ""
            onEvent("onDataMsg", mapOf("data" to payload))
        }

        override fun onLocalAudioVolumeIndication(volume: AoqClientEngine.AoqAudioVolume) {
            // The volume value and speech flag are passed through unchanged as level and isSpeech
            // in onAudioLevel.
            onEvent("onAudioLevel", mapOf("level" to volume.volume, "isSpeech" to volume.isSpeech))
        }

        override fun onAudioDeviceRouteChanged(routeType: Int) {
            onEvent("onRouteChanged", mapOf("routeType" to routeType))
        }

        override fun onError(code: Int, message: String) {
            onEvent("onError", mapOf("code" to code, "message" to message))
        }

        override fun onWarning(code: Int, message: String) {
            // 警告只记录日志，不打断通话。
            Log.w(TAG, "AOQ warning[$code]: $message")
        }
    }

    // 远端播放 PCM 由 speaker 外部播放
    private val audioFrameListener = object : AoqClientListener.AoqAudioFrameListener {
        override fun onPlaybackAudioFrame(frame: AoqClientEngine.AoqAudioFrameData) {
            // Frames without a buffer are dropped silently.
            val data = frame.dataPtr ?: return
            // dataSize 无效时按整个缓冲区长度处理
            val len = if (frame.dataSize in 1..data.size) frame.dataSize else data.size
            if (len <= 0) return
            if (!firstFrameLogged) {
                firstFrameLogged = true
                onEvent("onLog", mapOf(
                    "msg" to "外部播放首帧: sr=${frame.samplesPerSec} ch=${frame.numOfChannels} bps=${frame.bytesPerSample} len=$len",
                ))
            }
            // The speaker gets the sample rate and channel count that each frame reports, not the
            // 24000 Hz mono set in startSession.
            speaker.writePcm(data, 0, len, frame.samplesPerSec, frame.numOfChannels)
        }
    }

    override fun initSdk(config: Map<String, Any?>): Boolean {
        // A second call returns true without creating another engine, so the first engine stays in
        // use.
        if (engine != null) return true
        return try {
            val cfg = AoqClientEngine.AoqCreateConfig().apply {
                workDir = appContext.filesDir.absolutePath
                isBTScoMode = false
                enableDumpAudio = false
                extras = ""
            }
            // The listener is bound here, so status, data, volume, route, error and warning
            // callbacks start only once the engine exists.
            engine = AoqClientEngine.createEngine(appContext, cfg, listener)
            Log.i(TAG, "AOQ engine created, version=${AoqClientEngine.getVersion()}")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "createEngine 失败: ${t.message}")
            // Code -1 marks engine creation failure; the engine stays null, so startSession will
            // report -2.
            onEvent("onError", mapOf("code" to -1, "message" to "AOQ 引擎初始化失败：${t.message}"))
            false
        }
    }

    override fun startSession(connectData: Map<String, Any?>): Boolean {
        val eng = engine
        if (eng == null) {
            onEvent("onError", mapOf("code" to -2, "message" to "引擎未初始化"))
            return false
        }

        // A missing or non-String value becomes an empty string; fingerprint and workspace hash
        // may stay empty, but token and sid are checked next.
        val token = connectData["token"] as? String ?: ""
        val sid = connectData["sid"] as? String ?: ""
        val fingerprint = connectData["certFingerprint"] as? String ?: ""
        val workspaceHash = connectData["workspaceIdHash"] as? String ?: ""
        val relaysRaw = (connectData["relayEndpoints"] as? List<*>) ?: emptyList<Any>()

        // Code -3 is sent when token, sid or the raw relay list is empty, before any SDK call is
        // made.
        if (token.isEmpty() || sid.isEmpty() || relaysRaw.isEmpty()) {
            onEvent("onError", mapOf(
                "code" to -3,
                "message" to "AOQ 建连参数不完整（缺 token/sid/relayEndpoints）",
            ))
            return false
        }

        return try {
            // 1. 先设置编解码参数
            val encCfg = AoqClientEngine.AoqAudioCodecConfig().apply {
                trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio
                codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioPCM
                // Upstream audio is 16000 Hz mono PCM, while the decoder below expects 24000 Hz
                // mono, which matches the frame observer config.
                sampleRate = 16000
                channel = 1
            }
            val decCfg = AoqClientEngine.AoqAudioCodecConfig().apply {
                trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio
                codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioPCM
                sampleRate = 24000
                channel = 1
            }
            eng.setAudioEncoderConfig(encCfg)
            eng.setAudioDecoderConfig(decCfg)

            // 2. 先关闭本地音频流发送
            eng.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, false)

            // 3. 把 relay 列表转换为 SDK 结构，过滤无效接入点
            val relayList = relaysRaw.mapIndexedNotNull { idx, raw ->
                val m = raw as? Map<*, *> ?: return@mapIndexedNotNull null
                AoqClientEngine.AoqRelayEndpoint().apply {
                    // idx is the position in the raw list, counting entries that are not maps; for
                    // example, a map at position 2 without route_index gets route 2.
                    routeIndex = (m["route_index"] as? Number)?.toInt() ?: idx
                    endpoint = m["endpoint"] as? String ?: ""
                    // A missing port becomes 0, so the filter below drops that entry.
                    port = (m["port"] as? Number)?.toInt() ?: 0
                }
            }.filter { it.endpoint.isNotEmpty() && it.port > 0 }

            // Code -4 is sent when the list has entries but none is a map with a non-empty
            // endpoint and a positive port.
            if (relayList.isEmpty()) {
                onEvent("onError", mapOf("code" to -4, "message" to "AOQ 无可用 Relay 接入点"))
                return false
            }

            // 4. 配置发布/订阅的音频与数据轨道
            val connCfg = AoqClientEngine.AoqConnectConfig().apply {
                this.token = token
                this.sid = sid
                this.certFingerprint = fingerprint
                this.workspaceIdHash = workspaceHash
                this.relayEndpoints = relayList
                // Audio and data tracks are both published and subscribed, so DATA_MSG works both
                // ways over this connection.
                this.publishTracks = listOf(
                    AoqClientEngine.AoqTrackParam().apply {
                        trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio
                    },
                    AoqClientEngine.AoqTrackParam().apply {
                        trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeData
                    },
                )
                this.subscribeTracks = listOf(
                    AoqClientEngine.AoqTrackParam().apply {
                        trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeAudio
                    },
                    AoqClientEngine.AoqTrackParam().apply {
                        trackType = AoqClientEngine.AoqTrackType.AoqTrackTypeData
                    },
                )
            }

            // Any non-zero result is passed to JS as the error code. Capture and playback are
            // not started in that case.
            val connectResult = eng.connect(connCfg)
            // A rejected connect returns before the frame observer, capture and playback are set
            // up, so stopSession finds both start flags false.
            if (connectResult != 0) {
                onEvent("onError", mapOf(
                    "code" to connectResult, "message" to "AOQ connect 拒绝（code=$connectResult）",
                ))
                return false
            }

            // 5. 启动音频采集 + 播放
            val captureCfg = AoqClientEngine.AoqAudioCaptureConfig().apply {
                // 使用 SDK 内置采集（VoIP 模式）
                isExternal = false
                isVoipMode = true
                channel = 1
            }
            val playCfg = AoqClientEngine.AoqAudioPlaybackConfig().apply {
                // 外部播放：PCM 通过 audioFrameListener 交给 speaker
                isExternal = true
                isVoipMode = true
                isDefaultSpeaker = true
                channel = 1
            }

            // 注册播放帧监听，并启用播放侧音频帧观察（24k 单声道，读写模式）
            eng.setAudioFrameObserver(audioFrameListener)
            // Matches the 24000 Hz mono decoder config; the return value of
            // enableAudioFrameObserver is only logged.
            val observerCfg = AoqClientEngine.AoqAudioObserverConfig().apply {
                sampleRate = 24000
                channels = 1
                mode = AoqClientEngine.AoqAudioObserverMode.AoqAudioObserverModeReadWrite
            }
            val observerRet = eng.enableAudioFrameObserver(
                true,
                AoqClientEngine.AoqAudioSource.AoqAudioSourcePlayback,
                observerCfg,
            )
            Log.i(TAG, "AOQ enableAudioFrameObserver(playback)=$observerRet")

            val capRet = eng.startAudioCapture(captureCfg)
            val playRet = eng.startAudioPlayer(playCfg)
            Log.i(TAG, "AOQ startAudioCapture=$capRet startAudioPlayer=$playRet")
            // A failed capture or player start is reported as onError with the SDK code, but
            // startSession still goes on and returns true.
            captureStarted = (capRet == 0)
            playerStarted = (playRet == 0)
            if (capRet != 0) {
                onEvent("onError", mapOf(
                    "code" to capRet,
                    "message" to "音频采集启动失败(code=$capRet)，请检查麦克风权限",
                ))
            }
            if (playRet != 0) {
                onEvent("onError", mapOf(
                    "code" to playRet,
                    "message" to "音频播放启动失败(code=$playRet)",
                ))
            }

            // 解除采集静音
            val muteRet = eng.muteAudioCapture(false)
            Log.i(TAG, "AOQ muteAudioCapture(false)=$muteRet")

            // 把媒体音量调到最大
            try {
                // Volume errors are only logged and do not fail the session; STREAM_MUSIC is set
                // to its maximum with no flags.
                val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, musicMax, 0)
                Log.i(TAG, "AOQ 音量 music=${am.getStreamVolume(AudioManager.STREAM_MUSIC)}/${am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)} mode=${am.mode}")
            } catch (e: Throwable) {
                Log.e(TAG, "音量设置失败: ${e.message}")
            }

            // 6. 开启本地音量/人声检测回调
            val indication = AoqClientEngine.AoqAudioVolumeIndicationConfig().apply {
                reportSpeech = true
                interval = 200
                smooth = 3
            }
            // Volume indications reach JS as onAudioLevel events through the listener.
            eng.enableLocalAudioVolumeIndication(indication)

            true
        } catch (t: Throwable) {
            // Code -5 covers any exception thrown from codec setup through volume indication.
            Log.e(TAG, "startSession 失败: ${t.message}", t)
            onEvent("onError", mapOf("code" to -5, "message" to "AOQ 建会失败：${t.message}"))
            false
        }
    }

    override fun stopSession() {
        val eng = engine ?: return
        try {
            // Disconnect comes first, then capture and player are stopped only if they started; an
            // exception skips the remaining steps and is only logged.
            eng.disconnect()
            if (captureStarted) { eng.stopAudioCapture(); captureStarted = false }
            if (playerStarted) { eng.stopAudioPlayer(); playerStarted = false }
            speaker.stop()
            firstFrameLogged = false
            connected = false
            Log.i(TAG, "AOQ session stopped")
        } catch (t: Throwable) {
            Log.e(TAG, "stopSession 异常: ${t.message}")
        }
    }

    override fun release() {
        try {
            // stopSession already stops the speaker, so the next stop runs again even when engine
            // is null and stopSession returned early.
            stopSession()
            speaker.stop()
            // destroy is called on the class, not on the instance, and only when an engine exists;
            // clearing the field then lets initSdk create a new one.
            engine?.let { AoqClientEngine.destroy() }
            engine = null
            Log.i(TAG, "AOQ engine released")
        } catch (t: Throwable) {
            Log.e(TAG, "release 异常: ${t.message}")
        }
    }

    /**
     * Returns false without an engine; success means the SDK returned 0.
     */
    override fun sendDataMsg(json: String): Boolean {
        val eng = engine ?: return false
        return try {
            val msg = AoqClientEngine.AoqDataMsg().apply {
                // Encoded as UTF-8, the same charset onDataMsg uses to decode incoming data.
                data = json.toByteArray(Charsets.UTF_8)
            }
            eng.sendDataMsg(msg) == 0
        } catch (t: Throwable) {
            Log.e(TAG, "sendDataMsg 失败: ${t.message}")
            false
        }
    }

    /**
     * Like the next two setters, returns false when there is no engine or on any exception, and
     * true only when the SDK returns 0.
     */
    override fun setMuted(muted: Boolean): Boolean {
        val eng = engine ?: return false
        return try {
            eng.muteAudioCapture(muted) == 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * startSession turns audio sending off before connect, so this is the way to turn it back on.
     */
    override fun setSendMediaStreamEnabled(enabled: Boolean): Boolean {
        val eng = engine ?: return false
        return try {
            eng.enableSendMediaStream(AoqClientEngine.AoqTrackType.AoqTrackTypeAudio, enabled) == 0
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * True selects the speakerphone and false the earpiece; the SDK return code is turned into a
     * Boolean.
     */
    override fun setSpeakerphone(enabled: Boolean): Boolean {
        val eng = engine ?: return false
        return try {
            eng.enableSpeakerphone(enabled) == 0
        } catch (_: Throwable) {
            false
        }
    }
}
