/*
 * Handles replies from the device SDK for equalizer commands, choosing a handler from the
 * CommandsType given at construction. For a read request, it takes the list of equalizer settings
 * the device returned. It checks whether any entry has status 1, and which category the first such
 * entry holds, then compares both with the local profile from HyperXCenter. On a mismatch, it
 * pushes the local on/off flag and selected category to the device through HyperXCenter. Write
 * results are only logged.
 */
package com.meldavo.ngenuity.listener

import android.util.Log
import com.airoha.sdk.api.control.AirohaDeviceListener
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.message.AirohaEQSettings
import com.airoha.sdk.api.utils.AirohaStatusCode
import com.meldavo.ngenuity.devices.HyperXCenter
import com.meldavo.ngenuity.models.CommandsType
import java.util.LinkedList

class EqualizerListener(private val type: CommandsType) : AirohaDeviceListener {
    override fun onRead(status: AirohaStatusCode?, message: AirohaBaseMsg?) {

        when(type){
            CommandsType.ReadRequest ->{
                checkIfSwAndFwSync(status, message)
            }
            CommandsType.WriteResult -> {
                sendEqSettingResult(status, message)
            }
        }
    }

    /**
     * Left empty, so change notifications have no effect on this listener.
     */
    override fun onChanged(statusCode: AirohaStatusCode?, message: AirohaBaseMsg?) {
    }


    private fun checkIfSwAndFwSync(status: AirohaStatusCode?, message: AirohaBaseMsg?){
        if (status == AirohaStatusCode.STATUS_SUCCESS) {
            var categoryId: Int? = null
            // A non-success status, a null message or content that is not a LinkedList ends the
            // check silently, with nothing sent or logged.
            val eqSettingList = message?.msgContent as? LinkedList<*> ?: return

            HyperXCenter.instance.getDeviceProfile()?.let { localProfiles->
                val enabled =
                    eqSettingList.any {
                        // Entries that are not AirohaEQSettings count as inactive instead of
                        // throwing.
                        val airohaEqSetting = it as? AirohaEQSettings
                        airohaEqSetting?.status == 1
                    }
                eqSettingList.firstOrNull {
                    val airohaEqSetting = it as? AirohaEQSettings
                    airohaEqSetting?.status == 1
                }?.let {
                    // This cast cannot fail, because the predicate matched only entries whose safe
                    // cast succeeded.
                    val airohaEqSetting = it as AirohaEQSettings
                    categoryId = airohaEqSetting.categoryId
                }

                // In sync when on/off matches and, if enabled, the active category matches too
                if (enabled == localProfiles.equalizerConfigs.enableOnOff
                    && ( !enabled || categoryId == localProfiles.equalizerConfigs.selectedCategory))
                {
                    return
                }
                // For example, if the device reports entry status 1 with category 2 while the
                // local profile has on/off true and category 3, this sends true and 3 with false
                // as the third argument.
                HyperXCenter.instance.sendEqSelectIndex(
                    localProfiles.equalizerConfigs.enableOnOff,
                    localProfiles.equalizerConfigs.selectedCategory,
                    false
                )

                Log.d(this::class.qualifiedName,"SW & FW not match(SW: enableOnOff = ${localProfiles.equalizerConfigs.enableOnOff}, " +
                        "categoryID = ${localProfiles.equalizerConfigs.selectedCategory}, " +
                        "FW: enableOnOff = $enabled, categoryID = $categoryId). " +
                        "Updated SW to FW")


            } ?: Log.d(this::class.qualifiedName, "localProfiles is null")

        }
    }


    private fun sendEqSettingResult(status: AirohaStatusCode?, message: AirohaBaseMsg?) {
        Log.d(this::class.qualifiedName, "status = $status, sendEqSettingResult: ${message?.msgContent}")
    }
}
