/*
 * Shows a button that opens the system Bluetooth settings and, each time the user comes back to
 * the screen, looks up a connected device and passes it to LaunchActivity.instance.connectToSDK.
 */
package com.meldavo.ngenuity.activities

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.BluetoothConnector
import com.meldavo.ngenuity.commons.BluetoothInfo

class PairActivity : BaseActivity(R.anim.tutorial_slide_in, R.anim.tutorial_slide_out) {

	/**
	 * False until the first onResume, which follows onCreate; that first pass is skipped, so the
	 * lookup only runs on a later return, such as from Bluetooth settings.
	 */
	private var firstResumeDone: Boolean = false
	private lateinit var bluetoothConnector: BluetoothConnector

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_pair)
		bluetoothConnector =
			BluetoothConnector(this, getSystemService(BluetoothManager::class.java))
		findViewById<Button>(R.id.btnEnable).setOnClickListener {
			val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
			startActivity(intent)
			Log.i(
				this::class.qualifiedName,
				"Go to ACTION_BLUETOOTH_SETTINGS"
			)
		}
		Log.i(this::class.qualifiedName, "onCreate completed")
	}

	override fun onResume() {
		super.onResume()
		if (firstResumeDone) {
			val device: BluetoothInfo? = bluetoothConnector.getConnectedHyperXDevice()
			// With no connected device nothing is passed on and the screen stays open.
			device?.also {
				LaunchActivity.instance?.connectToSDK(it, this)
			}
		} else {
			firstResumeDone = true
		}
	}
}
