/*
 * Handles the only button of the phone-state rationale dialog by requesting READ_PHONE_STATE
 * again, passing the caller's request code so the answer reaches that activity's
 * onRequestPermissionsResult.
 */
package com.alrelor.lite

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

internal class PhonePermissionClickListener(private val activity: Activity, private val requestCode: Int)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ActivityCompat
                .requestPermissions(
                        activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
    }
}
