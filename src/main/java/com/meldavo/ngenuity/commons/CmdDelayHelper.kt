package com.meldavo.ngenuity.commons

import android.os.Handler
import android.os.Looper
import java.util.Calendar

/**
 * A helper class that provides a mechanism to delay the execution of commands and prevent rapid
 * repeated calls within a specific time interval.
 *
 * This class can be used to ensure that commands are not sent too frequently by introducing a delay
 * between successive calls.
 *
 * @property currentTime The timestamp of the last command initiated, in milliseconds.
 *
 * @constructor Creates an instance of [CmdDelayHelper] with the current time initialized to 0.
 */
class CmdDelayHelper {

    companion object {
        const val SEND_CMD_DELAY = 200L
    }

    private var currentTime = 0L

    /**
     * Initiates the sending of a command after a specified delay, ensuring that the command
     * is not sent if another one was initiated too recently.
     *
     * If the time elapsed since the last recorded time exceeds the specified delay,
     * the provided callback will be executed. If not, the command will be ignored.
     *
     * @param callBack A function to be executed after the delay if the command is not superseded
     *                 by another recent call.
     */
    fun startApply(callBack: () -> Unit) {
        // Each call overwrites the timestamp, so in a burst only the last callback runs. Example:
        // calls at 0 and 150 ms; the check at 200 ms sees 50 ms and skips, the check at 350 ms
        // sees 200 ms and runs.
        currentTime = Calendar.getInstance().timeInMillis
        // The callback runs on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            if (Calendar.getInstance().timeInMillis - currentTime >= SEND_CMD_DELAY) {
                callBack()
            }
        }, SEND_CMD_DELAY)
    }

}
