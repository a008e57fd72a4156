package com.meldavo.ngenuity.commons

import android.util.Log
import java.util.Timer
import java.util.TimerTask

/**
 * A class for managing and scheduling periodic callback executions.
 *
 * This class uses a `Timer` to schedule and execute a callback function at specified intervals.
 *
 * @param startTime The delay in milliseconds before the first execution of the callback.
 * @param periodTime The interval in milliseconds between subsequent executions of the callback.
 * @param callback The function to be executed at each interval.
 *
 * @constructor Creates a [CallbackTimer] instance with the specified start time, period time, and callback function.
 */
class CallbackTimer(
    private val startTime: Long,
    private val periodTime: Long,
    val callback: ()-> Unit
) {
    private var requestSdkTimer = Timer()

    /**
     * A new task on each read, as a TimerTask can be scheduled only once. Exceptions from the
     * callback are logged here so they do not escape run(), which would cancel the whole Timer.
     */
    private val requestSDKTask get() = object : TimerTask() {
        override fun run() {
            try {
                callback()
            } catch (e: Exception) {
                Log.e(this::class.qualifiedName, e.toString())
            }
        }
    }

    /**
     * Registers and starts the timer for executing the callback function.
     */
    fun registerRequestTimer() {
        try {
            // A cancelled Timer cannot be reused, hence a fresh one, with a fresh requestSDKTask.
            requestSdkTimer = Timer()
            // Fixed-delay schedule: first run after startTime ms, then periodTime ms between runs;
            // periodTime must be positive.
            requestSdkTimer.schedule(requestSDKTask, startTime, periodTime)
            Log.d(this::class.qualifiedName, "registerRequestTimer")
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }

    /**
     * Stops and removes the timer, cancelling any future executions of the callback function.
     */
    fun unRegisterRequestTimer() {
        try {
            // cancel lets a running callback finish but stops all later runs; purge then drops the
            // cancelled task.
            requestSdkTimer.cancel()
            requestSdkTimer.purge()
            Log.i(this::class.qualifiedName, "unRegisterRequestTimer")
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }
}
