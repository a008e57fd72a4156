/*
 * Decides where the app goes at launch. It stops an already running NGENUITYService; otherwise it
 * checks Bluetooth permission and state and asks for permission after a short delay when needed.
 * In onResume it routes to the permission, Bluetooth-enable, pair or not-found screens, or
 * connects to the device. onGrantedInit gates that routing and is set when a paired device is
 * already connected at creation or when any permission result arrives. Connecting goes through
 * HyperXCenter, whose onDeviceReady callback opens MainActivity in a fresh task and finishes this
 * screen.
 */
package com.meldavo.ngenuity.activities

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.meldavo.ngenuity.MainActivity
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.BluetoothConnector
import com.meldavo.ngenuity.commons.BluetoothInfo
import com.meldavo.ngenuity.commons.ConnectingDialog
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.service.NGENUITYService

class LaunchActivity : BaseActivity() {
    companion object {
        /**
         * Refers to the last instance whose onCreate got past the running-service check.
         */
        var instance: LaunchActivity? = null

        private const val LAUNCH_DELAY_MS = 888L
    }

    private lateinit var bluetoothConnector: BluetoothConnector
    private var onGrantedInit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        // The early return leaves bluetoothConnector uninitialised and onGrantedInit false, so
        // onResume does no routing for this instance.
        if (NGENUITYService.serviceRunning) {
            NGENUITYService.isLaunchPageStart = true
            stopService(Intent(this, NGENUITYService::class.java))

            Log.i(this::class.qualifiedName, "onCreate the service is running, stop")
            return
        }

        try {
            instance = this
            bluetoothConnector =
                BluetoothConnector(this, getSystemService(BluetoothManager::class.java))
            // Both checks must pass; if either fails, control falls through to the delayed
            // permission request below.
            if (bluetoothConnector.isPermissionOn() && bluetoothConnector.isBlueToothEnable()) {
                val pairedHyperXDevices = bluetoothConnector.getPairedHyperXDevices()
                val connectedHyperXDevice = bluetoothConnector.getConnectedHyperXDevice()

                // Only a paired list with a connected device skips the permission request;
                // onResume then routes through checkDeviceConnection.
                if (pairedHyperXDevices.size != 0 && connectedHyperXDevice != null) {
                    onGrantedInit = true
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({
                        bluetoothConnector.requestPermission()
                    }, LAUNCH_DELAY_MS)
                }

                Log.i(this::class.qualifiedName, "onCreate permission had been granted")

                return
            }

            // Permission missing or Bluetooth disabled: ask for permission
            Handler(Looper.getMainLooper()).postDelayed({
                bluetoothConnector.requestPermission()
            }, LAUNCH_DELAY_MS)

            Log.i(this::class.qualifiedName, "onCreate request permission")
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // Permission and Bluetooth are checked again here because they may have changed while
            // the permission dialog or another screen was showing; each failing check hands off to
            // its own screen and finishes this one.
            if (onGrantedInit) {
                if (bluetoothConnector.isPermissionOn()) {
                    if (bluetoothConnector.isBlueToothEnable()) {
                        Log.i(this::class.qualifiedName, "Go to checkDeviceConnection")
                        checkDeviceConnection()
                    } else {
                        startActivity(Intent(this, BluetoothEnableActivity::class.java))
                        Log.i(this::class.qualifiedName, "Go to BluetoothEnableActivity")
                        finish()
                    }
                } else {
                    startActivity(Intent(this, PermissionActivity::class.java))
                    Log.i(this::class.qualifiedName, "Go to PermissionActivity")
                    finish()
                }
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(this::class.qualifiedName, "onDestroy completed")
    }

    /**
     * context is only forwarded to connectToSDK to show the connecting dialog; any exception
     * thrown on the way is logged and swallowed.
     */
    fun checkDeviceConnection(context: Context? = null) {
        try {
            if (bluetoothConnector.getPairedHyperXDevices().size == 0) {
                startActivity(Intent(this, PairActivity::class.java))
                Log.i(this::class.qualifiedName, "Go to PairActivity")
                finish()
            } else {
                val connectAirohaDevice = bluetoothConnector.getConnectedHyperXDevice()
                if (connectAirohaDevice == null) {
                    startActivity(Intent(this, NotFoundActivity::class.java))
                    Log.i(this::class.qualifiedName, "Go to NotFoundActivity")
                    finish()
                } else {
                    connectToSDK(connectAirohaDevice, context)
                }
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    fun connectToSDK(connectAirohaDevice: BluetoothInfo, context: Context? = null) {
        try {
            // Returns early when the service is already running, so no second service or ready
            // callback is set up.
            if (NGENUITYService.serviceRunning) return
            if (context != null)
                ConnectingDialog.show(context, false)

            HyperXCenter.instance.createService(this, connectAirohaDevice)
            // The callback clears itself before navigating, so later ready notifications do not
            // reach it; the new-task and clear-task flags drop this screen and anything below it
            // from the back stack.
            HyperXCenter.instance.onDeviceReady = {
                ConnectingDialog.close()

                Log.i(this::class.qualifiedName, "Receive onDataInfoReady and go to MainActivity")
                HyperXCenter.instance.onDeviceReady = null

                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Set whatever the grant results are; the resume that follows re-checks permission and
            // routes to PermissionActivity if it is still missing.
            onGrantedInit = true
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }
}
