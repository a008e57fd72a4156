/*
 * Polls for a connected device while this screen is in the foreground and hands the first one
 * found to LaunchActivity.instance. onResume builds a CallbackTimer whose callback is
 * autoConnecting and registers it, onPause unregisters it, and timerStart keeps those two calls
 * paired so at most one timer is registered per resume.
 */
package com.meldavo.ngenuity.activities

import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.util.Log
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.BluetoothConnector
import com.meldavo.ngenuity.commons.BluetoothInfo
import com.meldavo.ngenuity.commons.CallbackTimer

class NotFoundActivity : BaseActivity(R.anim.tutorial_slide_in, R.anim.tutorial_slide_out) {

	companion object {
		private const val TIMER_START = 500L
		private const val TIMER_PERIOD = 1000L
	}

	private lateinit var bluetoothConnector: BluetoothConnector
	private lateinit var autoConnectTimer: CallbackTimer
	/**
	 * True from registering the timer in onResume until unregistering it in onPause; stops a
	 * second resume from registering a second timer.
	 */
	private var timerStart = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_not_found)
		bluetoothConnector =
			BluetoothConnector(this, getSystemService(BluetoothManager::class.java))
	}

	private fun autoConnecting() {
		try {
			val device: BluetoothInfo? = bluetoothConnector.getConnectedHyperXDevice()
			if (device != null) {
				Log.d(this::class.qualifiedName, "System connected to MixBuds")
				Thread.sleep(1000)
				// connectToSDK is run on the main thread; if LaunchActivity.instance is null, no
				// hand-off happens.
				runOnUiThread { LaunchActivity.instance?.connectToSDK(device, this) }
				autoConnectTimer.unRegisterRequestTimer()
			}
		} catch (e: Exception) {
			// Any exception from the lookup, the sleep or the hand-off is logged here and not
			// rethrown, so it never reaches the timer.
			Log.e(this::class.qualifiedName, e.toString())
		}
	}

	override fun onResume() {
		super.onResume()
		if (!timerStart) {
			Log.i(
				this::class.qualifiedName,
				"Start auto connecting timer"
			)
			autoConnectTimer = CallbackTimer(TIMER_START, TIMER_PERIOD) { autoConnecting() }
			autoConnectTimer.registerRequestTimer()
			timerStart = true
		}
	}

	override fun onPause() {
		super.onPause()
		if (timerStart) {
			Log.i(
				this::class.qualifiedName,
				"Stop auto connecting timer"
			)
			autoConnectTimer.unRegisterRequestTimer()
			timerStart = false
		}
	}
}
