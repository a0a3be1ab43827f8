/*
 * Drives AivoiceModule through ModuleHost as the JavaScript side would. It runs against a local
 * RelayServer, a simulated microphone playing a 440 Hz sine tone, and a track listener that
 * collects every buffer written to an AudioTrack. Most tests call start() to init the SDK and open
 * a session, then wait only on events recorded from that point on. The played buffers show whether
 * downlink audio arrived. tearDown releases the module, closes the relay and removes the listener
 * that was added to the shadow class.
 */
package com.rennovan.aivoice

import android.Manifest
import android.content.Context
import android.media.AudioManager
import com.alibaba.aoq.clientsdk.AoqClientEngine
import com.alibaba.aoq.clientsdk.AoqClientListener
import com.rennovan.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice
import relay.RelayServer
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AivoiceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * session() points the module at whatever port() this server reports.
   */
  private val relay = RelayServer(0)
  /**
   * No activity is passed; these tests need only the application context.
   */
  private val host = ModuleHost(AivoiceModule(), app, null)
  /**
   * A copy-on-write list, because buffers are added while the test thread sleeps and polls it.
   */
  private val played = CopyOnWriteArrayList<ByteArray>()
  private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data }

  @Before
  fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ModuleHost.playToneToMicrophone()
    ShadowAudioTrack.addAudioDataListener(trackListener)
  }

  @After
  fun tearDown() {
    // Runs even when a test never called initSdk or already released, so release has to accept
    // both cases.
    host.call("release")
    relay.close()
    ShadowAudioTrack.removeAudioDataListener(trackListener)
  }

  /**
   * A minimal valid session with one loopback relay. The error tests remove or replace keys to
   * bring out each code.
   */
  private fun session() = mapOf(
    "token" to "token-1", "sid" to "sid-1", "certFingerprint" to "fp", "workspaceIdHash" to "ws",
    "relayEndpoints" to listOf(mapOf("endpoint" to "127.0.0.1", "port" to relay.port())),
  )

  /** initSdk and startSession; returns the number of events before the session is connected. */
  private fun start(): Int {
    // Counted before initSdk, so the returned index also covers the connecting status.
    val from = host.events.size
    assertEquals(true, host.call("initSdk", emptyMap<String, Any?>()))
    assertEquals(true, host.call("startSession", session()))
    // Idles the main looper for up to five seconds until a connected status appears.
    host.await("onStatusChange", from) { it["status"] == "connected" }
    return from
  }

  /**
   * Polls without idling the main looper, so playback has to arrive without it.
   */
  private fun awaitPlayed() {
    val end = System.currentTimeMillis() + 5000
    while (played.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue("no downlink audio reached the AudioTrack", played.isNotEmpty())
  }

  /**
   * Waits a 200 ms grace period, then fails if any new buffer is played in the next ms
   * milliseconds.
   */
  private fun assertNothingPlayedFor(ms: Long) {
    Thread.sleep(200) // frames already on their way
    val before = played.size
    Thread.sleep(ms)
    assertEquals(before, played.size)
  }

  @Test
  fun initSdkBuildsTheStubOrTheRealEngine() {
    assertEquals(true, host.call("initSdk", mapOf("useStub" to true)))
    assertEquals(true, host.call("isStub"))
    // The stub reports a zero level even though no session was started.
    host.await("onAudioLevel") { it["level"] == 0.0 }
    host.call("release")
    // initSdk without useStub builds the real engine in the same module after release.
    assertEquals(true, host.call("initSdk", emptyMap<String, Any?>()))
    assertEquals(false, host.call("isStub"))
  }

  @Test
  fun startSessionConnectsAndStartsTheLevelReports() {
    val from = start()
    // Exactly these two statuses, in this order and each only once, from initSdk on.
    assertEquals(listOf("connecting", "connected"),
      host.events.drop(from).filter { it.first == "onStatusChange" }.map { it.second["status"] })
    host.await("onAudioLevel", from)
  }

  @Test
  fun dataMessagesGoToTheRelayAndComeBackAsOnDataMsg() {
    val from = start()
    // The payload goes out through the relay and comes back unchanged as onDataMsg.
    assertEquals(true, host.call("sendDataMsg", """{"type":"ping"}"""))
    host.await("onDataMsg", from) { it["data"] == """{"type":"ping"}""" }
  }

  @Test
  fun downlinkAudioPlaysOnTheAudioTrack() {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the heartbeat's 400 ms from clock zero
    val from = start()
    // Nothing is played until sending is enabled, as uplinkAudioGoesOutOnlyWhileSendingIsEnabled
    // shows.
    host.call("setSendMediaStreamEnabled", true)
    // Waits in the log for the player's 24000 Hz mono format line and then for a write result,
    // before checking the track.
    host.await("onLog", from) { "sr=24000 ch=1 bps=2" in it["msg"].toString() }
    host.await("onLog", from) { "writeRc=" in it["msg"].toString() }
    awaitPlayed()
  }

  @Test
  fun audioLevelComesFromTheMicrophone() {
    val from = start()
    // A tone at 0.3 of full scale must lift the level above 0.1 and be flagged as speech.
    val report = host.await("onAudioLevel", from) { (it["level"] as Double) > 0.1 }
    assertEquals(true, report["isSpeech"])
  }

  @Test
  fun mutedCaptureSendsNoAudioAndReportsSilence() {
    start()
    host.call("setSendMediaStreamEnabled", true)
    awaitPlayed()
    assertEquals(true, host.call("setMuted", true))
    // Only reports after muting are matched, so earlier speech levels can't satisfy the wait.
    host.await("onAudioLevel", host.events.size) { it["level"] == 0.0 && it["isSpeech"] == false }
    // After muting, no new buffer may reach the track.
    assertNothingPlayedFor(300)
  }

  @Test
  fun uplinkAudioGoesOutOnlyWhileSendingIsEnabled() {
    start()
    // While connected but not sending, nothing plays.
    assertNothingPlayedFor(300)
    assertEquals(true, host.call("setSendMediaStreamEnabled", true))
    awaitPlayed()
    host.call("setSendMediaStreamEnabled", false)
    // Turning sending off again stops playback within the grace period.
    assertNothingPlayedFor(300)
  }

  @Test
  fun setSpeakerphoneSwitchesTheRoute() {
    val from = start()
    val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    assertEquals(true, host.call("setSpeakerphone", true))
    // routeType carries the AudioDevice ordinal.
    host.await("onRouteChanged", from) { it["routeType"] == AudioDevice.SPEAKER_PHONE.ordinal }
    assertTrue(audioManager.isSpeakerphoneOn)
    // Only events from here on are matched, so the earlier speaker event can't count.
    val off = host.events.size
    host.call("setSpeakerphone", false)
    host.await("onRouteChanged", off) { it["routeType"] == AudioDevice.EARPIECE.ordinal }
    assertFalse(audioManager.isSpeakerphoneOn)
  }

  @Test
  fun stopSessionDisconnects() {
    val from = start()
    host.call("stopSession")
    host.await("onStatusChange", from) { it["status"] == "disconnected" }
    // After stopSession, sending returns false instead of throwing.
    assertEquals(false, host.call("sendDataMsg", "{}"))
  }

  @Test
  fun releaseDropsTheEngineAndInitSdkBuildsANewOne() {
    start()
    host.call("release")
    assertEquals(false, host.call("sendDataMsg", "{}"))
    // Without an engine, startSession throws IllegalStateException while sendDataMsg just returns
    // false.
    assertThrows(IllegalStateException::class.java) { host.call("startSession", session()) }
    // A second start in the same module shows that initSdk builds a fresh engine.
    start()
  }

  @Test
  fun startSessionErrorCodes() {
    // Before initSdk the call throws. After it, bad parameters return false and report a code
    // through onError.
    assertThrows(IllegalStateException::class.java) { host.call("startSession", session()) }
    host.call("initSdk", emptyMap<String, Any?>())
    fun codeOf(params: Map<String, Any?>): Any? {
      val from = host.events.size
      assertEquals(false, host.call("startSession", params))
      return host.events.drop(from).first { it.first == "onError" }.second["code"]
    }
    // Replaces only relayEndpoints and keeps token and sid.
    fun relays(vararg relays: Any) = session() + ("relayEndpoints" to relays.toList())
    // Binds and closes a socket to get a port with no listener.
    val closedPort = ServerSocket(0).use { it.localPort }
    // -3 means token or sid is missing, or the relay list is empty.
    assertEquals(-3, codeOf(session() - "token"))
    assertEquals(-3, codeOf(session() - "sid"))
    assertEquals(-3, codeOf(relays()))
    // -4 means the list holds only unusable entries: a non-map entry, an empty endpoint and an
    // entry with no port.
    assertEquals(-4, codeOf(relays("not a map", mapOf("endpoint" to "", "port" to 1), mapOf("endpoint" to "127.0.0.1"))))
    assertEquals(AoqClientEngine.ERR_CONNECT_FAILED, codeOf(relays(mapOf("endpoint" to "127.0.0.1", "port" to closedPort))))
    // -5 is for a port above 65535, which is a different code from the connect failure on a valid
    // closed port.
    assertEquals(-5, codeOf(relays(mapOf("endpoint" to "127.0.0.1", "port" to 70000))))
  }

  @Test
  fun unknownEventNamesGoOutAsOnErrorWithTheirPayload() {
    (host.module as AivoiceModule).dispatchEvent("onSomethingElse", mapOf("x" to 1))
    // An unrecognised name is sent as onError, with the body passed through unchanged.
    assertEquals("onError" to mapOf("x" to 1), host.events.last())
  }

  @Test
  fun playbackFramesPlayTheirDataSizeOnlyWhenItFitsTheBuffer() {
    // Built directly, outside the module, so that its private frame listener can be reached by
    // reflection.
    val engine = AoqAivoiceEngine(app) { _, _ -> }
    val listener = AoqAivoiceEngine::class.java.getDeclaredField("audioFrameListener")
      .apply { isAccessible = true }.get(engine) as AoqClientListener.AoqAudioFrameListener
    fun bytesPlayed(data: ByteArray?, dataSize: Int): Int {
      played.clear()
      listener.onPlaybackAudioFrame(AoqClientEngine.AoqAudioFrameData().apply {
        dataPtr = data; this.dataSize = dataSize; samplesPerSec = 24000; numOfChannels = 1
      })
      return played.sumOf { it.size }
    }
    // A dataSize of 960 inside a 1920-byte buffer plays 960 bytes. A size of 0, or 4000, which
    // does not fit, plays the whole 1920. A null or empty buffer plays nothing.
    assertEquals(960, bytesPlayed(ByteArray(1920), 960))
    assertEquals(1920, bytesPlayed(ByteArray(1920), 0))
    assertEquals(1920, bytesPlayed(ByteArray(1920), 4000))
    assertEquals(0, bytesPlayed(null, 10))
    assertEquals(0, bytesPlayed(ByteArray(0), 0))
  }
}
