/*
 * Fills the settings screen with the name and firmware version of the first device whose role is
 * TWS_MASTER, plus a fixed app version, and wires the back icon to onBackPressed.
 */
package com.meldavo.ngenuity.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.airoha.sdk.api.utils.DeviceRole
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.devices.HyperXCenter

class SettingsActivity : BaseActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings)
		val primaryInfo: Pair<String, String> =
			HyperXCenter.instance.getDevicesInfo()?.find {
				it.role == DeviceRole.TWS_MASTER
			}?.let {
				Pair(it.name, it.firmwareVersion)
			} ?: Pair("N/A", "N/A")
		findViewById<TextView>(R.id.deviceNameTextView).text = primaryInfo.first
		findViewById<TextView>(R.id.firmwareVersionTextView).text = primaryInfo.second
		findViewById<TextView>(R.id.appVersionTextView).text = "1.3.0"
		findViewById<ImageView>(R.id.ivBack).setOnClickListener {
			onBackPressed()
		}
	}
}
