package com.rennovan

import android.app.Activity
import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/** Does the Expo host's part for one module: hands it an AppContext, calls it, keeps its events. */
class ModuleHost(
  val module: Module,
  reactContext: Context?,
  activity: Activity?,
  private val onEvent: (module: String, name: String, body: Map<String, Any?>) -> Unit = { _, _, _ -> },
) {
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  init {
    module.appContext = AppContext(reactContext, activity) { _, name, body ->
      events += name to body
      onEvent(definition.name, name, body)
    }
  }

  val definition = module.definition()

  fun call(function: String, arg: Any? = null): Any? = definition.call(function, arg)

  /** Runs the main looper until an event [name] matching [match] has come after [from]. */
  fun await(name: String, from: Int = 0, timeoutMs: Long = 5000, match: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      events.drop(from).firstOrNull { it.first == name && match(it.second) }?.let { return it.second }
      Thread.sleep(10)
    }
    throw AssertionError("no $name event after #$from in ${events.drop(from)}")
  }

  companion object {
    /** Feeds every AudioRecord a sine tone of [amplitude] (of full scale) in real time, as a microphone does. */
    fun playToneToMicrophone(amplitude: Double = 0.3) {
      ShadowAudioRecord.setSourceProvider { record ->
        var n = 0L
        object : ShadowAudioRecord.AudioRecordSource {
          override fun readInByteArray(audioData: ByteArray, offset: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val rate = record.sampleRate
            for (i in 0 until sizeInBytes / 2) {
              val s = (amplitude * 32767 * sin(2 * PI * 440 * n++ / rate)).toInt()
              audioData[offset + 2 * i] = s.toByte()
              audioData[offset + 2 * i + 1] = (s shr 8).toByte()
            }
            Thread.sleep(sizeInBytes * 1000L / (2L * rate * record.channelCount))
            return sizeInBytes
          }
        }
      }
    }
  }
}
