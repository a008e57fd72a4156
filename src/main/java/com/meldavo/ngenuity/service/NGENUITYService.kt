/*
 * A foreground Android service that keeps an ongoing notification up while it starts the Airoha
 * SDK and the HyperXCenter session for a BluetoothInfo passed in the start intent. onCreate sets
 * the shared serviceRunning flag and moves the service to the foreground. onStartCommand
 * initialises the SDK and HyperXCenter, and registers a disconnection callback that closes
 * ConnectingDialog and opens NotFoundActivity. onDestroy reverses this and may ask LaunchActivity
 * to recheck the connection.
 */
package com.meldavo.ngenuity.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.airoha.sdk.AirohaSDK
import com.meldavo.ngenuity.R
import com.meldavo.ngenuity.activities.LaunchActivity
import com.meldavo.ngenuity.activities.NotFoundActivity
import com.meldavo.ngenuity.commons.BluetoothInfo
import com.meldavo.ngenuity.commons.ConnectingDialog
import com.meldavo.ngenuity.devices.HyperXCenter

class NGENUITYService : Service() {
    companion object {
        /**
         * These flags live in the companion object, so they are shared by every instance in the
         * process; serviceRunning stays true from onCreate until onDestroy.
         */
        var serviceRunning = false
        var isLaunchPageStart = false
        const val INIT_DEVICE = "INIT_DEVICE"
    }

    override fun onCreate() {
        super.onCreate()
        try {
            serviceRunning = true
            setToForeground()
            Log.d(this::class.qualifiedName, "start service and init SDK")
        } catch (ex: Exception) {
            Log.e(this::class.qualifiedName, ex.toString())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A null intent, a missing extra or an extra of another type skips all initialisation,
            // while the service keeps running.
            val deviceInfo = intent?.getSerializableExtra(INIT_DEVICE)
            if (deviceInfo is BluetoothInfo) {
                // The SDK is initialised before HyperXCenter, and the disconnection callback is
                // attached only after HyperXCenter is set up.
                AirohaSDK.getInst().init(this)
                HyperXCenter.instance.init(deviceInfo, this)
                HyperXCenter.instance.disconnected = {
                    deviceDisconnected()
                }
            }
        } catch (ex: Exception) {
            Log.e(this::class.qualifiedName, ex.toString())
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the device info arrives and initialisation runs again.
        return START_REDELIVER_INTENT
    }

    private fun deviceDisconnected() {
        Log.d(
            this::class.qualifiedName, "Receive AirohaSDK DISCONNECTED event, Wait 888 ms"
        )
        // This blocks whichever thread invokes the disconnected callback before the dialog is
        // closed.
        Thread.sleep(888)
        ConnectingDialog.close()
        val startIntent = Intent(this, NotFoundActivity::class.java)
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK leaves
        // NotFoundActivity alone in its new task.
        startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(startIntent)
    }

    private fun setToForeground() {
        try {
            val channelId = createNotificationChannel()
            val builder = NotificationCompat.Builder(this, channelId)
            val notification = builder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_ngenuity_icon)
                .setContentTitle("NGENUITY")
                .setContentText("NGENUITY is Running")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
            // Any failure here is only logged, so the service would go on without foreground
            // status.
            startForeground(777, notification)
        } catch (ex: Exception) {
            Log.e(this::class.qualifiedName, ex.toString())
        }
    }

    private fun createNotificationChannel(): String {
        val channelId = "com.meldavo.ngenuity"
        val channelName = "HyperX NGENUITY Service"
        val channel = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return channelId
    }

    override fun onDestroy() {
        super.onDestroy()

        try {
            serviceRunning = false
            // Passing true also removes the ongoing notification.
            stopForeground(true)
            AirohaSDK.getInst().destroy()
            if(isLaunchPageStart){
                LaunchActivity.instance?.checkDeviceConnection()
                // The flag is reset after the check, so one launch page start triggers at most one
                // recheck.
                isLaunchPageStart = false
            }
            Log.d(
                this::class.qualifiedName, "onDestroy"
            )
        } catch (ex: Exception) {
            Log.e(this::class.qualifiedName, ex.toString())
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null means clients cannot bind to this service.
        return null
    }
}
