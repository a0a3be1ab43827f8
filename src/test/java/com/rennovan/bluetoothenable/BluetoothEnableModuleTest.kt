/*
 * Tests BluetoothEnableModule's enable call through ModuleHost, setting the default adapter's
 * enabled and supported state through its shadow. Success shows up as an ACTION_REQUEST_ENABLE
 * intent started for result on the activity. Each failure comes out as a CodedException, and the
 * tests compare its code.
 */
package com.rennovan.bluetoothenable

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.rennovan.ModuleHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BluetoothEnableModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Makes startActivityForResult throw SecurityException so that enable reaches the no-permission
   * code.
   */
  class NoPermissionActivity : Activity() {
    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
      throw SecurityException("BLUETOOTH_CONNECT not granted")
    }
  }

  /**
   * Uses a new ModuleHost for each call, so each check gets exactly the activity given, or none.
   */
  private fun enable(activity: Activity?) = ModuleHost(BluetoothEnableModule(), app, activity).call("enable")

  private fun codeOf(activity: Activity?) = assertThrows(CodedException::class.java) { enable(activity) }.code

  @Test
  fun enableAsksTheSystemToTurnBluetoothOn() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
    assertEquals(true, enable(activity))
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
  }

  @Test
  fun enableWhenAlreadyOnAndItsErrors() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    // When Bluetooth is already on, enable returns true without starting any activity.
    assertEquals(true, enable(activity))
    assertNull(shadowOf(activity).nextStartedActivityForResult)

    // Bluetooth is turned off again so that each error below is reached on the path that would
    // start the request.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
    assertEquals("BLUETOOTH_ENABLE_NO_ACTIVITY", codeOf(null))
    assertEquals("BLUETOOTH_ENABLE_NO_PERMISSION",
      codeOf(Robolectric.buildActivity(NoPermissionActivity::class.java).setup().get()))
    // The setter is static on the shadow class, so it is set only after the other checks have run.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    assertEquals("BLUETOOTH_ENABLE_NOT_SUPPORTED", codeOf(activity))
  }
}
