package com.meldavo.ngenuity.commons

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import com.meldavo.ngenuity.R

/**
 * A singleton object responsible for managing and displaying a connecting dialog.
 *
 * This object provides methods to show and close a dialog that indicates ongoing
 * connection processes within the application.
 */
object ConnectingDialog {

    /**
     * Holds only the most recent dialog, and through it its context, until the next show replaces
     * it.
     */
    private var dialog: Dialog? = null

    /**
     * Displays a connecting dialog with a customizable cancel behavior.
     *
     * @param context The context in which the dialog will be shown.
     * @param cancelable If `true`, the dialog can be dismissed by the user;
     *                   otherwise, it is not cancelable.
     */
    fun show(context: Context?, cancelable: Boolean) {
        // A null context throws here. A dialog still showing is closed before it is replaced.
        close()
        dialog = Dialog(context!!)
        dialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.layout_connecting_screen)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCancelable(cancelable)
            // show() can throw when the context's window is no longer valid; the failure is logged
            // and no dialog appears.
            try {
                show()
            } catch (e: Exception) {
                Log.e(ConnectingDialog::class.qualifiedName, e.toString())
            }
        }
    }

    /**
     * Closes the currently displayed dialog, if it exists.
     */
    fun close() {
        try {
            // The reference is kept after dismissing, so repeated calls dismiss the same dialog
            // again.
            dialog?.dismiss()
        } catch (e: Exception) {
            Log.e(this::class.qualifiedName, e.toString())
        }
    }
}
