/*
 * Implements AivoiceEngine without real audio: each method only logs its call under the Aivoice
 * tag, and every Boolean method returns true. initSdk also sends one onAudioLevel event with level
 * 0.0 and isSpeech false, so listeners get a silent reading once init runs.
 */
package com.rennovan.aivoice

import android.util.Log

class StubAivoiceEngine(
    private val onEvent: (String, Map<String, Any?>) -> Unit,
) : AivoiceEngine {
    override fun initSdk(config: Map<String, Any?>): Boolean {
        Log.i(TAG, "Stub initSdk: $config")
        onEvent(
            "onAudioLevel",
            mapOf("level" to 0.0, "isSpeech" to false),
        )
        return true
    }

    override fun startSession(connectData: Map<String, Any?>): Boolean {
        // Only the key set is logged, so connection values never appear in the log.
        Log.i(TAG, "Stub startSession: keys=${connectData.keys}")
        return true
    }

    override fun stopSession() {
        Log.i(TAG, "Stub stopSession")
    }

    override fun release() {
        Log.i(TAG, "Stub release")
    }

    override fun sendDataMsg(json: String): Boolean {
        Log.i(TAG, "Stub sendDataMsg: $json")
        return true
    }

    override fun setMuted(muted: Boolean): Boolean {
        Log.i(TAG, "Stub setMuted: $muted")
        return true
    }

    override fun setSendMediaStreamEnabled(enabled: Boolean): Boolean {
        Log.i(TAG, "Stub setSendMediaStreamEnabled: $enabled")
        return true
    }

    override fun setSpeakerphone(enabled: Boolean): Boolean {
        Log.i(TAG, "Stub setSpeakerphone: $enabled")
        return true
    }

    companion object {
        private const val TAG = "Aivoice"
    }
}
