package com.meldavo.ngenuity.commons

import android.app.AlertDialog
import android.content.Context
import com.meldavo.ngenuity.devices.HyperXCenter

/**
 * A class to manage the addition of EQ presets, ensuring that only a limited number of presets can be favorited.
 *
 * This class checks the number of favorite presets and either allows adding new presets or displays an alert
 * if the limit is reached, unless forced addition is allowed.
 *
 * @param context The context used to show the alert.
 * @param forceAdded A flag indicating whether to force the addition of a preset even if the limit is reached.
 * @param callback A function to be called when a preset is successfully added.
 *
 * @constructor Creates an instance of [EqPresetChecker] with the specified context, force addition flag, and callback.
 */
class EqPresetChecker(
    val context: Context,
    private val forceAdded: Boolean = false,
    val callback: () -> Unit
) {

    /**
     * Adds an EQ preset if the limit of favorite presets is not reached or if the addition is forced.
     *
     * This method checks the available EQ presets and their favorite status. If the number of favorite presets
     * reaches the limit of 10, and the forced addition flag is not set, an alert is displayed to the user.
     * Otherwise, the callback function is invoked.
     */
    fun addEqPreset() {
        // Without a device profile this returns silently: no alert and no callback.
        val equalizerConfigs = HyperXCenter.instance.getDeviceProfile()?.equalizerConfigs ?: return
        var favoriteCount = 0
        // Counts favorites across every band profile, whatever its type.
        if (equalizerConfigs.bandProfiles.isNotEmpty()) {
            equalizerConfigs.bandProfiles.forEach {
                if (it.value.isFavorite) {
                    favoriteCount += 1
                }
            }
        }
        // The limit is inclusive: with 10 favorites already set the alert is shown, with 9 the
        // callback may add the tenth. forceAdded skips the check entirely.
        if (favoriteCount >= 10 && !forceAdded) {
            // The alert only dismisses; callback is not called on this path.
            AlertDialog.Builder(context)
                .setTitle("Oops...")
                .setMessage("Sorry, you can only favorite 10 presets.")
                .setPositiveButton("OK", null)
                .show()
        } else {
            callback()
        }
    }

}
