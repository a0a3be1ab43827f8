/*
 * Runs WebRtcAudioManager as the native engine would, calling its private methods by reflection.
 * It reads what the manager reports through the NativeAudioManager for this test's handle. manager
 * is built lazily on first use, after ContextUtils.initialize. Much of the routing and focus work
 * reaches the system through the main looper, so most assertions come after idle(). Earback
 * behaviour is checked through the HardwareEarbackManager log tag.
 */
package org.webrtc.aoq.voiceengine

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import com.alibaba.aoq.clientsdk.NativeAudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.webrtc.aoq.ContextUtils
import org.webrtc.aoq.voiceengine.AliRtcAudioManager.AudioDevice

/** Drives WebRtcAudioManager as the SDK's native engine does: its constructor and private methods. */
@RunWith(RobolectricTestRunner::class)
class WebRtcAudioManagerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Each test instance takes its own handle, so each test reads its own NativeAudioManager.
   */
  private val handle = nextHandle++
  private val native = NativeAudioManager.of(handle)
  private val manager by lazy {
    ContextUtils.initialize(app)
    WebRtcAudioManager(handle, 0, true, false, false, 0)
  }

  /**
   * Picks the first declared method with that name and argument count; overloads with the same
   * count are not told apart.
   */
  private fun call(name: String, vararg args: Any?): Any? =
    WebRtcAudioManager::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
      .apply { isAccessible = true }.invoke(manager, *args)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun earbackLog() = ShadowLog.getLogsForTag("HardwareEarbackManager").map { it.msg }

  @Test
  fun reportsFeaturesAndRecordAndPlayoutParametersToTheNativeSide() {
    // With the low-latency feature on, both low-latency flags come back true.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true)
    assertEquals(true, call("init"))
    call("updateAudioParameters", true, true)
    assertTrue(native.lowLatencyOutput && native.lowLatencyInput)
    assertFalse(native.hardwareAgc)
    call("getAudioRecordParameters", true, 1, 16000)
    // At 16 kHz, 256 frames are 16 ms, which is above the 10 ms floor tested further down, so they
    // are kept.
    assertEquals(listOf(16000, 1, 256), listOf(native.recordSampleRate, native.recordChannels, native.recordBufferFrames))
    call("getAudioPlayoutParameters", false, 2)
    // Playout uses the default rate of 16000 with the requested 2 channels.
    assertEquals(listOf(16000, 2, 256), listOf(native.playoutSampleRate, native.playoutChannels, native.playoutBufferFrames))
    call("dispose")
  }

  @Test
  fun routesSpeakerEarpieceAndBluetoothAndRestoresStateWhenTheRouterStops() {
    call("init")
    call("startAudioRouter")
    call("enableSpeakerphone", true)
    idle()
    assertTrue(audioManager.isSpeakerphoneOn)
    assertEquals(AudioDevice.SPEAKER_PHONE.ordinal, native.route)

    // With a headset plugged, the next non-forced default route changes nothing.
    audioManager.isWiredHeadsetOn = true
    call("setDefaultAudioRouteToSpeakerphone", false)
    idle()
    assertTrue("a default route keeps a plugged headset", audioManager.isSpeakerphoneOn)
    audioManager.isWiredHeadsetOn = false
    call("setDefaultAudioRouteToSpeakerphone", false)
    idle()
    assertEquals(AudioDevice.EARPIECE.ordinal, native.route)
    // resetSpeakerphone turns speakerphone off.
    call("resetSpeakerphone")
    idle()
    assertFalse(audioManager.isSpeakerphoneOn)

    // SCO takes effect without idle(); the assertions hold right after the call.
    call("enableBluetoothSCOMode", true)
    assertTrue(audioManager.isBluetoothScoOn)
    assertEquals(AudioDevice.BLUETOOTH.ordinal, native.route)
    call("enableBluetoothSCOMode", false)
    // Leaving SCO with no headset and speakerphone off reports the earpiece.
    assertEquals(AudioDevice.EARPIECE.ordinal, native.route)

    call("enableSpeakerphone", true)
    // stopAudioRouter restores the state saved by startAudioRouter, which undoes this enable.
    call("stopAudioRouter")
    idle()
    assertFalse("speakerphone as it was at startAudioRouter", audioManager.isSpeakerphoneOn)
  }

  @Test
  fun forwardsFocusInterruptionAndVolumeEventsToTheNativeSide() {
    call("init")
    // Focus is requested before the router starts. The listener is taken from the last request the
    // shadow saw.
    call("RequestAudioFocus")
    call("startAudioRouter")
    idle()
    val focus = shadowOf(audioManager).lastAudioFocusRequest.listener
    // LOSS_TRANSIENT is forwarded raw and marks the call interrupted; GAIN clears it.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertEquals(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, native.focusChange)
    assertTrue(native.interrupted)
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertFalse(native.interrupted)

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0)
    // The broadcast carries no extras. The receiver reads both stream volumes itself, so 4 and 3
    // come through.
    app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
    idle()
    assertEquals(listOf(4, 3), listOf(native.mediaVolume, native.voiceVolume))

    call("AbandonAudioFocus")
    idle()
    assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
  }

  @Test
  fun audioModeAppliesWhileRoutingAndMinimumVolumeOnlyRaisesTheModesStream() {
    call("init")
    // Before the router starts, the mode is only stored and the system mode stays normal.
    manager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION)
    assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    call("startAudioRouter")
    idle()
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)

    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0)
    // With the voice-call volume at 0, threshold 5 raises that stream, the one for the
    // communication mode, to half its maximum, truncated.
    manager.setMinVolumeThreshold(5)
    idle()
    assertEquals((max * 0.5f).toInt(), audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
    // At the maximum the same call changes nothing, because it only raises the volume.
    manager.setMinVolumeThreshold(5)
    idle()
    assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))

    call("stopAudioRouter")
    idle()
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    // Once the router stops, the mode is normal again, so the music stream is the one raised.
    // Threshold 10 takes it to its maximum.
    manager.setMinVolumeThreshold(10)
    idle()
    assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  @Test
  fun hardwareEarbackCallsReachTheEarbackManager() {
    // These calls return 0 whatever the earback manager answers, and they work before init.
    assertEquals(false, call("isHardwareEarbackSupported"))
    assertEquals(0, call("enableHardwareEarback", true))
    assertEquals(0, call("setHardwareEarbackVolume", 80))
    assertEquals(0, call("resetHardwareEarback"))
    call("init")
    call("dispose")
    idle()
    val log = earbackLog()
    assertTrue(log.toString(), log[0].startsWith("init"))
    // Enable true, then false, then true: resetHardwareEarback shows up in the log as a disable
    // followed by an enable.
    assertEquals(listOf(true, false, true), log.filter { it.startsWith("enableHardwareEarback") }.map { it.split(" ")[1].toBoolean() })
    assertTrue(log.any { it.startsWith("setHardwareEarbackVolume 80") })
    assertEquals("destroy", log.last())
  }

  @Test
  fun earbackIsAppliedAgainOnlyOnRouteOne() {
    call("init")
    call("enableHardwareEarback", true)
    idle()
    val enables = { earbackLog().count { it.startsWith("enableHardwareEarback true") } }
    // A route change to the speaker doesn't apply earback again; route 1, WIRED_HEADSET, does.
    manager.onAudioRouteChanged(AudioDevice.SPEAKER_PHONE.ordinal)
    idle()
    assertEquals(1, enables())
    manager.onAudioRouteChanged(1)
    idle()
    assertEquals(2, enables())
  }

  @Test
  fun eventsAreDroppedBeforeInitAndAfterDispose() {
    // Before init every event is dropped, so the native record keeps its initial values: route -1,
    // focus 0, volume 0 and not interrupted.
    manager.onAudioRouteChanged(2)
    manager.onAudioInterrupted(true)
    manager.onAudioFocusChanged(-1)
    manager.onAudioVolumeChanged(5, 5)
    assertEquals(listOf(-1, 0, 0), listOf(native.route, native.focusChange, native.mediaVolume))
    assertFalse(native.interrupted)
    call("init")
    manager.onAudioRouteChanged(2)
    assertEquals(2, native.route)
    call("dispose")
    // After dispose the route stays at 2.
    manager.onAudioRouteChanged(0)
    assertEquals(2, native.route)
  }

  @Test
  fun recordRateFallsBackAndPlayoutBufferHasA10msFloor() {
    call("init")
    // AudioRecord refuses a rate of 1, so the device default of 16000 is used.
    call("getAudioRecordParameters", false, 1, 1)
    assertEquals("a rate AudioRecord refuses gives the device's", 16000, native.recordSampleRate)
    try {
      // With the default set to 1 as well, the list of common rates is the last fallback.
      WebRtcAudioUtils.setDefaultSampleRateHz(1)
      call("getAudioRecordParameters", false, 1, 0)
      assertEquals("then the first common rate that works", 48000, native.recordSampleRate)
      WebRtcAudioUtils.setDefaultSampleRateHz(48000)
      call("getAudioPlayoutParameters", false, 1)
      // 256 frames at 48 kHz are under 10 ms, so the buffer is raised to 480 frames, exactly 10
      // ms.
      assertEquals("256 frames are 5.3 ms at 48 kHz", 480, native.playoutBufferFrames)
    } finally {
      // The default rate is process-wide static state. Restoring 16000 keeps later tests on the
      // rate they expect, though the override flag stays set.
      WebRtcAudioUtils.setDefaultSampleRateHz(16000)
    }
  }

  companion object {
    /**
     * A counter shared by the class, starting at 9000 and incremented for each test instance.
     */
    private var nextHandle = 9000L
  }
}
