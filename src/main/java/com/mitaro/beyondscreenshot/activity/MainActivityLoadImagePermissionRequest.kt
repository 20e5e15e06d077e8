/*
 * Pending permission request that holds its MainActivity weakly, so proceed and cancel do nothing
 * once the activity has been collected.
 */
package com.mitaro.beyondscreenshot.activity

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MainActivityLoadImagePermissionRequest(target: MainActivity) : PermissionRequest {
    private val weakTarget : WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.let {
            // The system delivers the user's answer to the activity under REQUEST_LOADIMAGE.
            ActivityCompat.requestPermissions(
                it,
                PERMISSION_LOADIMAGE,
                REQUEST_LOADIMAGE
            )
        }
    }

    override fun cancel() {
        weakTarget.get()?.onReadExternalStorageDenied()
    }
}
