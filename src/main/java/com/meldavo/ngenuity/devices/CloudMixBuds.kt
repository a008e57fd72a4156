/*
 * Manages one pair of earbuds through the Airoha SDK, keeping a settings profile per device
 * address in SharedPreferences as JSON. initDevice loads that profile, registers this object for
 * connection callbacks and opens an SPP link. On the connected status, a background thread waits
 * and then requests battery and device info. The setter methods send commands to the earbuds and,
 * when asked, copy the change into the in-memory profile and persist it. Most device-facing
 * methods run inside locker.withLock and pace commands with Thread.sleep, so they block the thread
 * that calls them.
 */
package com.meldavo.ngenuity.devices

import android.content.Context
import android.util.Log
import com.airoha.liblinker.constant.UuidTable
import com.airoha.sdk.AirohaConnector
import com.airoha.sdk.AirohaSDK
import com.airoha.sdk.api.device.AirohaDevice
import com.airoha.sdk.api.message.AirohaBaseMsg
import com.airoha.sdk.api.message.AirohaCmdSettings
import com.airoha.sdk.api.message.AirohaEQPayload
import com.airoha.sdk.api.utils.ConnectionProtocol
import com.airoha.sdk.api.utils.ConnectionUUID
import com.google.gson.Gson
import com.meldavo.ngenuity.commons.BluetoothInfo
import com.meldavo.ngenuity.commons.KeyTapAssign
import com.meldavo.ngenuity.commons.Locker
import com.meldavo.ngenuity.listener.CustomCmdListener
import com.meldavo.ngenuity.listener.DeviceInfoListener
import com.meldavo.ngenuity.listener.EarDetectionListener
import com.meldavo.ngenuity.listener.EqualizerListener
import com.meldavo.ngenuity.models.ActionType
import com.meldavo.ngenuity.models.BandProfile
import com.meldavo.ngenuity.models.CloudMixBudsProfile
import com.meldavo.ngenuity.models.CommandsType
import com.meldavo.ngenuity.models.CustomCommands
import com.meldavo.ngenuity.models.DefaultCloudMixBuds
import com.meldavo.ngenuity.models.EarphoneInfo
import com.meldavo.ngenuity.models.KeyTap
import com.meldavo.ngenuity.models.TouchControlProfile
import java.util.LinkedList

/**
 * Acts as the connection listener passed to the SDK connector, so onStatusChanged and
 * onDataReceived are driven by the SDK after initDevice registers it.
 */
class CloudMixBuds: AirohaConnector.AirohaConnectionListener {
    companion object{
        /**
         * Category passed to setEQSetting whenever a full band payload is sent, as opposed to
         * selecting a category with a null payload.
         */
        const val SAVE_CATEGORY = 101
        /**
         * Wait after the connected status before the first requestDeviceData call.
         */
        const val INIT_DELAY = 888L
        /**
         * Pause after every custom command, so a full touch reset costs this delay once per
         * ActionType value.
         */
        const val CUSTOM_CMD_DELAY = 20L
        const val REQUEST_DELAY = 100L
    }

    /**
     * Set only by initDevice; loadProfile and saveProfile read SharedPreferences through it, so
     * they throw if called before initDevice.
     */
    private lateinit var context: Context
    private val locker = Locker()
    var onDisconnected: (() -> Unit)? = null
    /**
     * Null until loadProfile runs; setters reach it through ?. or !!, so the local copy and the
     * saved JSON only change once a profile is loaded.
     */
    var profile: CloudMixBudsProfile? = null
    var deviceInfo = arrayListOf<EarphoneInfo>()

    /**
     * Four fixed bands appended after the user bands in every payload from getEqPayLoad, so the
     * band count is always the user band count plus four.
     */
    private val omidTunedBands = listOf(
        AirohaEQPayload.EQIDParam().apply { bandType = 2; frequency = 160f; gainValue = -5f; qValue = 0.4f },
        AirohaEQPayload.EQIDParam().apply { bandType = 2; frequency = 650f; gainValue = 1.5f; qValue = 0.8f },
        AirohaEQPayload.EQIDParam().apply { bandType = 2; frequency = 1800f; gainValue = -1f; qValue = 1f },
        AirohaEQPayload.EQIDParam().apply { bandType = 2; frequency = 4500f; gainValue = -1f; qValue = 2f }
    )

    /**
     * Context is stored and the profile loaded before connecting, because loadProfile needs the
     * context and later callbacks and setters work on the loaded profile.
     */
    fun initDevice(connectInfo: BluetoothInfo, context: Context){
        this.context = context
        loadProfile(connectInfo)

        Log.d(this::class.qualifiedName, "onStartCommand Receive: $connectInfo. and init airohaBinder")

        // Connect to the Bluetooth device using AirohaSDK connector
        AirohaSDK.getInst().airohaDeviceConnector.apply {
            // Registered before connect so that status changes caused by this connect reach
            // onStatusChanged.
            registerConnectionListener(this@CloudMixBuds)
            val device = AirohaDevice().apply {
                targetAddr = connectInfo.deviceAddress
                deviceName = connectInfo.deviceName
                preferredProtocol = ConnectionProtocol.PROTOCOL_SPP  // Use SPP protocol for connection
            }
            connect(device, ConnectionUUID(UuidTable.AIROHA_SPP_UUID))
            Log.d(this@CloudMixBuds::class.qualifiedName, "try to connect AirohaSDK, with: $connectInfo")
        }
    }

    override fun onStatusChanged(status: Int) {

        when (status){
            // Connected
            1012 -> {
                // Runs on a new thread so the sleep does not hold up the SDK callback; true is
                // forwarded to the device-info listener as isRequestProfiles.
                Thread {
                    Log.d(this::class.qualifiedName, "AirohaSDK connected, Wait $INIT_DELAY ms")
                    Thread.sleep(INIT_DELAY)
                    requestDeviceData(true)}
                    .start()
            }
            // Disconnected
            1022 -> {
                // Only the callback is invoked; the profile and the listener registration are left
                // as they are.
                onDisconnected?.invoke()
            }

            else ->{
                Log.d(this::class.qualifiedName, status.toString() )
            }
        }
    }

    override fun onDataReceived(message: AirohaBaseMsg?) {
        // Do Nothing
    }

    /**
     * Sends the battery request, waits REQUEST_DELAY, then sends the device-info request; the flag
     * reaches only the second listener. Any exception is logged, not rethrown, so callers cannot
     * tell whether a request failed.
     */
    fun requestDeviceData(isRequestProfiles: Boolean = false){
        // Get BatteryInfo & DeviceInfo
        try{
            locker.withLock {
                Log.d(this::class.qualifiedName, "request getBatteryInfo")
                AirohaSDK.getInst().airohaDeviceControl
                    .getBatteryInfo(DeviceInfoListener())
                Thread.sleep(REQUEST_DELAY)
                Log.d(this::class.qualifiedName, "request requestDeviceInfo")
                AirohaSDK.getInst().airohaDeviceControl
                    .getDeviceInfo(DeviceInfoListener(isRequestProfiles))
            }
        } catch (e:Exception){
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * Reads ear detection, all EQ settings and touch control in that order, waiting REQUEST_DELAY
     * between the first two; the touch read is a custom command built from ReadTouchControl's
     * buffer. The replies arrive through the listener objects, not through a return value.
     */
    fun requestDeviceProfile(){
        locker.withLock {
            // Get Ear Detection Profile
            Log.d(this::class.qualifiedName, "request EarDetectionListener")
            AirohaSDK.getInst().airohaDeviceControl
                .getAutoPlayPauseStatus(EarDetectionListener(CommandsType.ReadRequest))
            Thread.sleep(REQUEST_DELAY)

            // Get EQ Profile
            Log.d(this::class.qualifiedName, "request EqualizerListener")
            AirohaSDK.getInst().airohaEQControl
                .getAllEQSettings(EqualizerListener(CommandsType.ReadRequest))
            Thread.sleep(REQUEST_DELAY)

            // Get Touch control Profile
            Log.d(this::class.qualifiedName, "request requestTouchControlSettings")
            sendCustomCMD(CustomCommands.ReadTouchControl.buffer, CustomCommands.ReadTouchControl)

        }
    }

    /**
     * Returns a copy made by serialising to JSON and parsing it back, so callers can change the
     * result without touching the live profile; Gson writes a null profile as "null", which parses
     * back to null.
     */
    fun getDeviceProfile(): CloudMixBudsProfile?{
        // Deep copy through JSON
        val json = Gson().toJson(profile, CloudMixBudsProfile::class.java)
        return Gson().fromJson(json, CloudMixBudsProfile::class.java)
    }

    /**
     * With saveLocal false, every action is first cleared and then all actions are resent, because
     * sendTouchCMD gets unSync true. With saveLocal true, only the actions whose keys changed are
     * sent, and the profile is stored only if at least one command went out.
     */
    fun sendTouchControl(touchControlConfigs: TouchControlProfile?, saveLocal: Boolean){
        locker.withLock {
            if(!saveLocal){
                // Reset every action before resending all assignments
                resetAllTouchControl()
            }

            val isSync =  sendTouchCMD(touchControlConfigs, profile?.touchControlConfigs, !saveLocal)

            // isSync stays false when the target matches the stored config, so sending an
            // identical config stores and saves nothing.
            if(saveLocal && isSync){
                profile?.touchControlConfigs = touchControlConfigs!!
                saveProfile()
            }
        }
    }

    /**
     * The local flag is stored right after the send call returns, without waiting for the write
     * result that EarDetectionListener receives.
     */
    fun setEarDetection(isChecked: Boolean, saveLocal:Boolean){
        locker.withLock {
            try{
                Log.d(this::class.qualifiedName, "setEarDetection to $isChecked")
                AirohaSDK.getInst().airohaDeviceControl.setAutoPlayPauseStatus(
                    isChecked, EarDetectionListener(CommandsType.WriteResult)
                )

                if(saveLocal) {
                    profile?.isEarDetectionOn = isChecked
                    saveProfile()
                }
            } catch (e:Exception){
                Log.e(this::class.qualifiedName, e.toString() )
            }
        }
    }

    /**
     * Sends one command per ActionType with both sides set to Ignore; with N actions this takes at
     * least N × CUSTOM_CMD_DELAY ms. It takes no lock of its own; sendTouchControl calls it while
     * holding locker.
     */
    internal fun resetAllTouchControl(){
        try{
            ActionType.values().forEach { action->
                val cmd = KeyTapAssign.combineActionKeyCMD(action, KeyTap.Ignore, KeyTap.Ignore)
                Log.d(this::class.qualifiedName, "Reset Action = $action, left = ${KeyTap.Ignore}, right = ${KeyTap.Ignore}")
                sendCustomCMD(cmd, CustomCommands.SendTouchControl)
            }
        } catch (e:Exception){
            Log.e(this::class.qualifiedName, e.toString() )
        }
    }

    /**
     * Wraps the raw buffer in AirohaCmdSettings with a fixed response type, then sleeps
     * CUSTOM_CMD_DELAY so consecutive commands are spaced out. Exceptions are logged, so a failed
     * send goes unreported to the caller.
     */
    private fun sendCustomCMD(buffer: ByteArray, commandType: CustomCommands){
        try {
            val com: AirohaCmdSettings = AirohaCmdSettings().apply {
                respType = 0x5B.toByte()
                command = buffer
            }
            AirohaSDK.getInst().airohaDeviceControl.sendCustomCommand(com, CustomCmdListener(commandType))
            Thread.sleep(CUSTOM_CMD_DELAY)

        } catch (e:Exception){
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * Works over the union of actions from both configs, so an action dropped from the target is
     * still rewritten. When the target is disabled, every union action is set to Ignore on both
     * sides and the result is true. Otherwise an action is sent if its left or right key changed,
     * if the enable flag changed, or if unSync is set. For example, if action A moves from the
     * left to the right side, its old left key differs from its new one and A is sent.
     */
    internal fun sendTouchCMD(targetConfigs: TouchControlProfile?,
                              previousConfigs: TouchControlProfile?,
                              unSync: Boolean): Boolean {
        var isSync = false
        try {
            // A null config throws here; the catch below logs it and the method returns false.
            val uniqueActions = KeyTapAssign.getUnionActions(previousConfigs!!, targetConfigs!!)

            if (!targetConfigs.enableOnOff) {
                for (action in uniqueActions) {
                    val cmd = KeyTapAssign.combineActionKeyCMD(action, KeyTap.Ignore, KeyTap.Ignore)
                    sendCustomCMD(cmd, CustomCommands.SendTouchControl)
                    Log.d(this::class.qualifiedName, "Send Action = $action, Left = ${KeyTap.Ignore}, Right = ${KeyTap.Ignore}")
                }
                // Reported as synced even when the union is empty and no command was sent.
                isSync = true
            } else {
                val (targetLeftActions, targetRightActions) = KeyTapAssign.getLeftRightActions(targetConfigs)
                val (previousLeftActions, previousRightActions) = KeyTapAssign.getLeftRightActions(previousConfigs)

                for (action in uniqueActions) {
                    val oldLeftKey = KeyTapAssign.getAssignedKey(action, previousLeftActions)
                    val oldRightKey = KeyTapAssign.getAssignedKey(action, previousRightActions)
                    val newLeftKey = KeyTapAssign.getAssignedKey(action, targetLeftActions)
                    val newRightKey = KeyTapAssign.getAssignedKey(action, targetRightActions)

                    // Send it out when the value is different than current profile, or when unsynced
                    if (newLeftKey != oldLeftKey || newRightKey != oldRightKey || targetConfigs.enableOnOff != previousConfigs.enableOnOff || unSync) {
                        val cmd = KeyTapAssign.combineActionKeyCMD(action, newLeftKey!!, newRightKey!!)
                        sendCustomCMD(cmd, CustomCommands.SendTouchControl)
                        Log.d(this::class.qualifiedName, "Send Action = $action, Left = $newLeftKey, Right = $newRightKey")
                        isSync = true
                    }
                }
            }
        } catch (e:Exception){
            Log.e(this::class.qualifiedName, e.toString() )
        }

        return isSync
    }

    /**
     * When disabled, the device is sent category 0x01 with no payload. When enabled, the stored
     * band profile for the category is sent as a full payload under SAVE_CATEGORY. The local
     * profile still records the caller's category. For example, enableOnOff false with category
     * 103 sends category 1 but saves selectedCategory 103 and enableOnOff false.
     */
    fun sendEqSelectIndex(enableOnOff: Boolean, category: Int, saveLocal: Boolean){

        locker.withLock {
            try{
                // Get the real category to device
                val sendCategory = if (!enableOnOff) 0x01 else category

                // Both branches depend on this lookup: if the category has no stored band profile,
                // nothing is sent, even to turn EQ off, but the saveLocal step below still runs.
                profile?.equalizerConfigs?.bandProfiles!![category]?.let { bandProfile->
                    if(!enableOnOff){
                        AirohaSDK.getInst().airohaEQControl.setEQSetting(
                            sendCategory, null, false, EqualizerListener(CommandsType.WriteResult)
                        )
                        Log.d(this::class.qualifiedName, "sendEqSelectIndex-setCategory, $sendCategory")
                    } else {
                        AirohaSDK.getInst().airohaEQControl.setEQSetting(
                            SAVE_CATEGORY, getEqPayLoad(bandProfile), false, EqualizerListener(CommandsType.WriteResult)
                        )
                        Log.d(this::class.qualifiedName, "sendEqSelectIndex-realtime, ${bandProfile}")
                    }
                }

                if(saveLocal) {
                    profile?.equalizerConfigs?.enableOnOff = enableOnOff
                    profile?.equalizerConfigs?.selectedCategory = category
                    saveProfile()
                }

            } catch (e:Exception){
                Log.e(this::class.qualifiedName, e.toString() )
            }
        }
    }

    /**
     * Replaces the whole band map, optionally selects resetCategory on the device with a null
     * payload and records it as selected, then always saves.
     */
    fun updateEqPreset(bandProfiles: MutableMap<Int, BandProfile>, resetCategory: Int? = null) {

        locker.withLock {
            try {
                // Update to local profile
                profile?.equalizerConfigs?.bandProfiles = bandProfiles
                Log.d(this::class.qualifiedName, "updateEqPreset, Update all profiles $bandProfiles")
                resetCategory?.let { sendCat ->
                    AirohaSDK.getInst().airohaEQControl.setEQSetting(
                        resetCategory, null, false, EqualizerListener(CommandsType.WriteResult)
                    )
                    profile?.equalizerConfigs?.selectedCategory = sendCat
                    Log.d(this::class.qualifiedName, "updateEqPreset, Reset SDK to $resetCategory")
                }

                saveProfile()
            } catch (e: Exception) {
                Log.e(this::class.qualifiedName, e.toString())
            }
        }
    }

    /**
     * Sends the payload with saveToFw passed to the SDK, then merges it into the local map. A new
     * category is added whole. For an existing category only allBandInfo is replaced and its other
     * fields are kept. selectedCategory is always moved to this category, and enableOnOff is left
     * unchanged.
     */
    fun sendEqPreset(saveToFw: Boolean, bandProfile: BandProfile){

        locker.withLock {
            try{
                // Send out by Standard Save Preset (101), support FW save if applicable
                AirohaSDK.getInst().airohaEQControl.setEQSetting(
                    SAVE_CATEGORY, getEqPayLoad(bandProfile), saveToFw, EqualizerListener(CommandsType.WriteResult)
                )

                profile?.equalizerConfigs!!.apply {
                    val bandProfileCache = bandProfiles[bandProfile.bandCategory]
                    selectedCategory = bandProfile.bandCategory
                    if (bandProfileCache == null) {
                        bandProfiles[bandProfile.bandCategory] = bandProfile
                        Log.d(this@CloudMixBuds::class.qualifiedName, "sendEqPreset, saveToFw = $saveToFw, add profile $bandProfile")
                    }
                    else{
                        bandProfileCache.allBandInfo = bandProfile.allBandInfo
                        Log.d(this@CloudMixBuds::class.qualifiedName, "sendEqPreset, saveToFw = $saveToFw, Update = ${bandProfile.bandCategory} BandInfo")
                    }
                }
                saveProfile()
            } catch (e:Exception){
                Log.e(this::class.qualifiedName, e.toString() )
            }
        }
    }

    /**
     * Builds the user's bands, then the four fixed ones, and maps the category: 104 to 0x04, 103
     * to 0x05, 102 to 0x06, and anything else to 0x03. For example, three user bands in category
     * 103 give bandCount 7 and index 5. A null allBandInfo throws, and the calling methods catch
     * and log it.
     */
    internal fun getEqPayLoad(bandProfile: BandProfile): AirohaEQPayload{
        // Map userSetting bands to EQIDParam
        val iirParams = LinkedList<AirohaEQPayload.EQIDParam>().apply { bandProfile.apply {
            allBandInfo!!.forEach { uBand ->
                val band = AirohaEQPayload.EQIDParam().apply {
                    bandType = 2
                    frequency = uBand.Frequency
                    gainValue = uBand.GainValue
                    qValue = uBand.QValue
                }
                add(band)
            }
        } }

        // Append Omid
        iirParams.addAll(omidTunedBands)

        // Map category ID to payload index
        val categoryId = when (bandProfile.bandCategory) {
            104 -> 0x04
            103 -> 0x05
            102 -> 0x06
            else -> 0x03
        }

        return AirohaEQPayload().apply {

            // Sample rate and leftGain are fixed for every payload and do not depend on the band
            // profile.
            sampleRate = 44100
            bandCount = iirParams.size
            setIirParams(iirParams)
            index = categoryId
            leftGain = -4f
        }
    }

    /**
     * The preferences file is named after this class, and each device's JSON is stored under its
     * address. A missing entry is replaced by the default profile and saved at once. A stored
     * entry goes through validation and is rewritten only when validation reports it invalid.
     */
    private fun loadProfile(deviceInfo: BluetoothInfo){
        val key = this::class.qualifiedName
        val sp = context.getSharedPreferences(key, Context.MODE_PRIVATE)
        val json = sp.getString(deviceInfo.deviceAddress, null)

        if (json == null){
            profile = DefaultCloudMixBuds.default(deviceInfo.deviceAddress)
            saveProfile()
        }
        else{
            // Validate the stored profile
            val (validatedProfile, isInvalid) = DefaultCloudMixBuds.validation(json, deviceInfo.deviceAddress)

            // Load to local memory
            profile = validatedProfile

            // Overwrite the stored profile when validation reports it invalid
            if(isInvalid){
                saveProfile()
            }
        }
    }

    /**
     * Does nothing while profile is null. The entry is keyed by the profile's macAddress field,
     * not by the address passed to loadProfile, and apply() commits the edit asynchronously.
     */
    internal fun saveProfile(){
        profile?.let {
            val key = this::class.qualifiedName
            val sp = context.getSharedPreferences(key , Context.MODE_PRIVATE)
            val editor = sp.edit()

            Gson().toJson(it).run {
                editor.putString(it.macAddress, this)
            }

            editor.apply()
            Log.d(this::class.qualifiedName, "saveProfile")
        }
    }

}
