/*
 * Defines an Expo module named BluetoothEnable whose async enable function resolves true at once
 * if Bluetooth is already on. Otherwise it opens the system enable dialog from the current
 * Activity and resolves true as soon as the dialog is launched, not when the user accepts. A
 * missing Activity, a missing adapter and a SecurityException become coded errors.
 */
package com.rennovan.bluetoothenable

import android.bluetooth.BluetoothAdapter
import android.content.Intent

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 引导用户在系统层面开启蓝牙：通过 [BluetoothAdapter.ACTION_REQUEST_ENABLE] Intent 拉起系统对话框，
 * 由用户主动授权开启。
 */
class BluetoothEnableModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("BluetoothEnable")

        AsyncFunction("enable") {
            val activity = appContext.currentActivity ?: throw CodedException(
                "BLUETOOTH_ENABLE_NO_ACTIVITY",
                "当前无可用 Activity，无法请求开启蓝牙",
                null,
            )
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw CodedException(
                "BLUETOOTH_ENABLE_NOT_SUPPORTED",
                "设备不支持蓝牙",
                null,
            )
            // Already enabled: it returns without opening a dialog, so repeated calls show
            // nothing.
            if (adapter.isEnabled) return@AsyncFunction true

            try {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                activity.startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH)
            } catch (e: SecurityException) {
                throw CodedException(
                    "BLUETOOTH_ENABLE_NO_PERMISSION",
                    "缺少 BLUETOOTH_CONNECT 权限，无法请求开启蓝牙",
                    e,
                )
            }
            return@AsyncFunction true
        }
    }

    companion object {
        private const val REQUEST_ENABLE_BLUETOOTH = 1001
    }
}
