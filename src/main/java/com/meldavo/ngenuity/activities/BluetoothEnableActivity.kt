/*
 * Screen that asks the user to turn Bluetooth on and hands control back to LaunchActivity once it
 * is on. The button sends the enable request, and the check runs in onResume. The first onResume
 * is skipped because it follows onCreate, before the user has acted.
 */
package com.meldavo.ngenuity.activities

import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.util.Log
import android.widget.Button
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.BluetoothConnector

class BluetoothEnableActivity :
    BaseActivity(R.anim.tutorial_slide_in, R.anim.tutorial_slide_out) {

    private var firstResumeDone = false

    private lateinit var bluetoothConnector: BluetoothConnector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_enable)

        bluetoothConnector = BluetoothConnector(this, getSystemService(BluetoothManager::class.java))

        findViewById<Button>(R.id.btnEnable).setOnClickListener {
            bluetoothConnector.requestEnableBluetooth()
        }

    }

    override fun onResume() {
        super.onResume()
        if (!firstResumeDone) {
            firstResumeDone = true
            return
        }
        // If Bluetooth is still off, the screen stays open so the user can try again.
        if (bluetoothConnector.isBlueToothEnable()) {
            // instance can be null; then only finish runs.
            LaunchActivity.instance?.checkDeviceConnection()
            Log.i(this::class.qualifiedName, "onResume completed, call the LaunchActivity.startNextActivity")
            finish()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.i(this::class.qualifiedName, "onDestroy completed")
    }

}
