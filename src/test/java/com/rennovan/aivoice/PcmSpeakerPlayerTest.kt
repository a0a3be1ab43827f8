/*
 * Checks how PcmSpeakerPlayer sets up its AudioTrack by reading its diagnostic lines, which the
 * constructor's callback collects into diag. Each write sends 480 zero bytes at 24000 Hz mono.
 */
package com.rennovan.aivoice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PcmSpeakerPlayerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val diag = mutableListOf<String>()
  private val player = PcmSpeakerPlayer(app) { diag += it }

  private fun write() = player.writePcm(ByteArray(480), 0, 480, 24000, 1)

  @Test
  fun bufferIsFourMinimumsWithA9600ByteFloor() {
    // Four times 2000 is 8000, which is below the floor, so 9600 is used. Four times 4000 gives
    // 16000.
    ShadowAudioTrack.setMinBufferSize(2000)
    write()
    // After stop, the next write builds a new track using the new minimum.
    player.stop()
    ShadowAudioTrack.setMinBufferSize(4000)
    write()
    assertTrue(diag.toString(), diag.any { "buf=9600 " in it })
    assertTrue(diag.toString(), diag.any { "buf=16000 " in it })
  }

  @Test
  fun aFailedCreateIsRetriedOnlyAfterTheCooldown() {
    // With a minimum of 0 the create fails. The second write falls inside the cooldown and adds no
    // line.
    ShadowAudioTrack.setMinBufferSize(0)
    write()
    write()
    assertEquals(diag.toString(), 1, diag.size)
    // 3001 ms passes a 3000 ms cooldown, so the third write tries the create again.
    ShadowSystemClock.advanceBy(Duration.ofMillis(3001))
    write()
    assertEquals(diag.toString(), 2, diag.size)
  }
}
