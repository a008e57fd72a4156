/*
 * Settings screen with one switch for ear detection. The switch starts from the current device
 * profile's value and sends each change straight to HyperXCenter.
 */
package com.meldavo.ngenuity.activities

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.devices.HyperXCenter

class EarDetectionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ear_detection)

        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        toggleButton = findViewById(R.id.earDetectionToggle)
        // With no device profile, the switch starts off.
        toggleButton.isChecked = deviceProfile?.isEarDetectionOn ?: false
        // The listener is attached after isChecked is set, so the initial value is not sent back
        // to the device.
        toggleButton.setOnCheckedChangeListener { _, isChecked ->
            HyperXCenter.instance.sendEarDetection(isChecked)
        }


        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private lateinit var toggleButton: SwitchCompat
}
