/*
 * Lists the device's equalizer presets in a swipeable RecyclerView and starts EqCurveActivity to
 * add a new one. The list is rebuilt on every resume from the current device profile, and
 * HyperXCenter.sendEqSaveToFw is called when the screen is destroyed.
 */
package com.meldavo.ngenuity.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.commons.EqRecyclerViewAdapter
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.DefaultCloudMixBuds

class EqualizerPresetActivity : BaseActivity() {
    private lateinit var recyclerView : RecyclerView
    // One swipe helper for the screen: attaching it again on a later resume does nothing.
    private val touchHelper by lazy { ItemTouchHelper(EqSwipeTouchHelper(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equalizer_preset)

        recyclerView = findViewById(R.id.presetRecyclerView)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener{onBackPressed()}
        findViewById<ImageView>(R.id.ivAdd).setOnClickListener{
            val category = DefaultCloudMixBuds.getNewCategory()
            val intent = Intent(this, EqCurveActivity::class.java)
                .apply {
                    putExtra(EqCurveActivity.ARGS_ACTION_TYPE, EqCurveTypes.Add)
                    putExtra(EqCurveActivity.ARGS_CATEGORY, category)
                }
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate makes presets added or edited in EqCurveActivity
        // show up on return.
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val deviceProfile = HyperXCenter.instance.getDeviceProfile()
        // With no profile or no equalizer configs, the list keeps whatever adapter it had, or
        // stays empty on the first resume.
        if (deviceProfile?.equalizerConfigs != null)  {
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.setHasFixedSize(true)
            // Copies the map's values into a new list in the map's iteration order, with the
            // selected category passed alongside.
            val adapter = EqRecyclerViewAdapter(deviceProfile.equalizerConfigs.bandProfiles.values.toMutableList(), deviceProfile.equalizerConfigs.selectedCategory)
            recyclerView.adapter = adapter
            touchHelper.attachToRecyclerView(recyclerView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs whenever the activity is destroyed, whether it is finishing or being recreated.
        HyperXCenter.instance.sendEqSaveToFw()
    }
}
