package com.rennovan.aivoice

/**
 * Aivoice 引擎统一接口。
 */
interface AivoiceEngine {
    /**
     * 初始化 SDK。失败时通过 onEvent("onError", ...) 通知。
     * @return 是否初始化成功
     */
    fun initSdk(config: Map<String, Any?>): Boolean

    /**
     * 建立 1v1 语音会话。connectData 包含：
     *   - token: String
     *   - certFingerprint: String
     *   - workspaceIdHash: String
     *   - sid: String
     *   - relayEndpoints: List<Map<String, Any?>>  // relay 接入点
     * @return 是否成功发起会话
     */
    fun startSession(connectData: Map<String, Any?>): Boolean

    /** 关闭会话资源但保留引擎 */
    fun stopSession()

    /** 完全销毁引擎（销毁后需要重新 initSdk） */
    fun release()

    /** 发送 DATA_MSG（JSON 以 UTF-8 字节透传） */
    fun sendDataMsg(json: String): Boolean

    /** 本地静音开关 */
    fun setMuted(muted: Boolean): Boolean

    /** 开关本地音频媒体流发送 */
    fun setSendMediaStreamEnabled(enabled: Boolean): Boolean

    /** 切换扬声器（true=扬声器，false=听筒） */
    fun setSpeakerphone(enabled: Boolean): Boolean
}
