/*
 * The example host: under Robolectric it does the JavaScript side's part and no more. It creates the
 * modules that expo-module.config.json lists, hands them an AppContext (the application as
 * reactContext, a started Activity as currentActivity), then runs the calls of the script file that
 * -Dscript names: one call a line, `Module.function` with an optional JSON argument. It prints each
 * result or rejection, each module event as it comes, and each activity started for a result.
 * Its name keeps it out of a plain `mvn test`; the README says how to run it.
 */
package com.rennovan

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The device: the user has granted the microphone and speaks into it; Bluetooth is off.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ModuleHost.playToneToMicrophone()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)

    val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val hosts = (0 until classes.length()).map { i ->
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      ModuleHost(module, app, activity) { name, event, body -> println("  event $name.$event $body") }
    }.associateBy { it.definition.name }

    val script = File(System.getProperty("script") ?: error("name the script with -Dscript=FILE"))
    for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val call = line.substringBefore(' ')
      val json = line.substringAfter(' ', "").trim()
      println("> $line")
      try {
        val arg = if (json.isEmpty()) null else plain(JSONTokener(json).nextValue())
        val result = hosts.getValue(call.substringBefore('.')).call(call.substringAfter('.'), arg)
        println("  = ${if (result == Unit) null else result}")
      } catch (e: CodedException) {
        println("  rejected ${e.code}: ${e.message}")
      } catch (e: Exception) {
        println("  rejected ERR_UNEXPECTED: ${e.message}")
      }
      shadowOf(activity).nextStartedActivityForResult?.let {
        println("  started for result: ${it.intent.action} (request ${it.requestCode})")
      }
      // Lets posted work run and network replies arrive, with the device clock keeping pace.
      repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(25)
      }
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
