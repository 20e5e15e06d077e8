/*
 * Handed to the write-storage rationale so it can later resume or abandon the request. It holds
 * the activity weakly so a pending rationale does not keep it alive, and it does nothing once the
 * activity is gone.
 */
package com.mitaro.beyondscreenshot.activity

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MainActivitySaveOutputBitmapIfNeededPermissionRequest(target: MainActivity) : PermissionRequest {
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Reuses the same request code so the answer lands in the write branch of
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(target, PERMISSION_SAVEOUTPUTBITMAPIFNEEDED, REQUEST_SAVEOUTPUTBITMAPIFNEEDED)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onWriteExternalStorageDenied()
    }
}
