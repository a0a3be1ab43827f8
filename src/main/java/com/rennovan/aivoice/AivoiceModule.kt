/*
 * Exposes a native voice engine to JavaScript as the "Aivoice" module. initSdk lazily builds
 * either a stub or a real engine, chosen by the config key "useStub", and every later call
 * forwards to that one engine. Engine callbacks come back through dispatchEvent, which relays them
 * as module events. Before initSdk, the control calls resolve false or do nothing, but
 * startSession throws; release drops the engine so the next initSdk builds a new one.
 */
package com.rennovan.aivoice

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AivoiceModule : Module() {
  // 当前激活的引擎实例；首次 initSdk 时构建
  private var engine: AivoiceEngine? = null
  // 标记当前是否走 StubAivoiceEngine
  private var useStub: Boolean = false

  override fun definition() = ModuleDefinition {
    Name("Aivoice")

    // JS 侧用 addListener 订阅：
    //   onStatusChange / onDataMsg / onRouteChanged / onError / onAudioLevel / onLog
    Events("onStatusChange", "onDataMsg", "onAudioLevel",
           "onRouteChanged", "onError", "onLog")

    // ─── 初始化 SDK ─────────────────────────────────────────────
    AsyncFunction("initSdk") { config: Map<String, Any?> ->
      if (engine == null) {
        // useStub is read only while no engine exists, so a later initSdk with a different flag
        // keeps the current engine.
        useStub = (config["useStub"] as? Boolean) ?: false
        engine = if (useStub) {
          StubAivoiceEngine(::dispatchEvent)
        } else {
          // Without a React context, initSdk resolves false and engine stays null, so a later call
          // can try again.
          val ctx = appContext.reactContext ?: return@AsyncFunction false
          AoqAivoiceEngine(ctx, ::dispatchEvent)
        }
      }
      // Repeated initSdk calls reuse the same engine and pass it the new config.
      engine!!.initSdk(config)
    }

    // ─── 会话控制 ───────────────────────────────────────────────
    AsyncFunction("startSession") { params: Map<String, Any?> ->
      val e = engine
        ?: throw IllegalStateException("Aivoice 未初始化，请先调用 initSdk")
      e.startSession(params)
    }

    AsyncFunction("stopSession") {
      engine?.stopSession()
    }

    AsyncFunction("release") {
      engine?.release()
      // useStub is not reset here, so isStub keeps its last value until the next initSdk builds an
      // engine.
      engine = null
    }

    // ─── 控制指令 ───────────────────────────────────────────────
    AsyncFunction("sendDataMsg") { json: String ->
      engine?.sendDataMsg(json) ?: false
    }

    AsyncFunction("setMuted") { muted: Boolean ->
      engine?.setMuted(muted) ?: false
    }

    AsyncFunction("setSendMediaStreamEnabled") { enabled: Boolean ->
      engine?.setSendMediaStreamEnabled(enabled) ?: false
    }

    AsyncFunction("setSpeakerphone") { on: Boolean ->
      engine?.setSpeakerphone(on) ?: false
    }

    // 查询是否是 Stub 模式
    Function("isStub") { useStub || engine is StubAivoiceEngine }
  }

  /** 单一回调入口；未知事件名按 onError 转发 */
  fun dispatchEvent(name: String, payload: Map<String, Any?>) {
    // Unknown names go out as onError with the original payload, so the unknown name itself is not
    // sent.
    when (name) {
      "onStatusChange"   -> sendEvent("onStatusChange",   payload)
      "onDataMsg"        -> sendEvent("onDataMsg",        payload)
      "onAudioLevel"     -> sendEvent("onAudioLevel",     payload)
      "onRouteChanged"   -> sendEvent("onRouteChanged",   payload)
      "onError"          -> sendEvent("onError",          payload)
      "onLog"            -> sendEvent("onLog",            payload)
      else               -> sendEvent("onError",          payload)
    }
  }
}
