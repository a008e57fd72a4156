/*
 * Sends the user to this app's system details page to grant permissions, then re-checks on each
 * later resume. Once permission is granted, it either asks LaunchActivity to route by device
 * connection or, with Bluetooth off, moves on to BluetoothEnableActivity. The first resume after
 * onCreate is skipped, and nothing happens while permission is still missing.
 */
package com.meldavo.ngenuity.activities

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.widget.Button
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.BluetoothConnector

class PermissionActivity : BaseActivity(R.anim.tutorial_slide_in, R.anim.tutorial_slide_out) {

	private var firstResumeDone:Boolean = false

	private lateinit var bluetoothConnector: BluetoothConnector
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_permission)
		bluetoothConnector =
			BluetoothConnector(this, getSystemService(BluetoothManager::class.java))
		findViewById<Button>(R.id.btnEnable).setOnClickListener {
			val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
			// The package URI built from packageName opens this app's own details page rather than
			// a general list.
			intent.data = Uri.fromParts("package", packageName, null)
			startActivity(intent)
			Log.i(
				this::class.qualifiedName,
				"Permission button click"
			)
		}
	}

	override fun onResume() {
		super.onResume()
		if (!firstResumeDone) {
			firstResumeDone = true
		} else {
			// If permission is still off, the screen stays and waits for the next return.
			val permissionGranted = bluetoothConnector.isPermissionOn()
			if (permissionGranted) {
				if (bluetoothConnector.isBlueToothEnable()) {
					LaunchActivity.instance?.checkDeviceConnection(this)
					Log.i(
						this::class.qualifiedName,
						"onResume completed, call the LaunchActivity.startNextActivity"
					)
					// Sent on to the pair or not-found screen: finished so Back from there does
					// not return to this screen and check again.
					if (bluetoothConnector.getConnectedHyperXDevice() == null) this.finish()
				} else {
					val intent = Intent(this, BluetoothEnableActivity::class.java)
					startActivity(intent)
					Log.i(
						this::class.qualifiedName,
						"Bluetooth disable, go to BluetoothEnableActivity"
					)
					// Finished, so Back from BluetoothEnableActivity does not land on this screen.
					this.finish()
				}
			}
		}
	}
}
