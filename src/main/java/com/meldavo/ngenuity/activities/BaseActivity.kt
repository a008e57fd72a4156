/*
 * Base activity that applies the given enter and exit animations as the pending transition right
 * after creation.
 */
package com.meldavo.ngenuity.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity(private val enterAnim: Int? = null, private val exitAnim: Int? = null) :
    AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If only one animation is given, neither is applied.
        if (enterAnim != null && exitAnim != null) {
            overridePendingTransition(enterAnim, exitAnim)
        }
    }
}
