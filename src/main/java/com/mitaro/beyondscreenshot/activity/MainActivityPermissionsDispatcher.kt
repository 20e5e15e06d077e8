/*
 * Gates two MainActivity actions, loading an image and saving the output bitmap, behind storage
 * permissions using PermissionsDispatcher helpers. Each check function runs the action at once if
 * the permission is held. If the system says a rationale is due, it shows one with a request
 * object. Otherwise it asks the system using the action's own request code. The activity is
 * expected to pass its permission results to onRequestPermissionsResult, which routes them by
 * code.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.mitaro.beyondscreenshot.activity

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * Request codes 0 and 1 tell the two flows apart in onRequestPermissionsResult, so they must stay
 * distinct.
 */
internal const val REQUEST_LOADIMAGE = 0

internal val PERMISSION_LOADIMAGE = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

fun MainActivity.loadImageWithPermissionCheck() {
    when {
        PermissionUtils.hasSelfPermissions(this, *PERMISSION_LOADIMAGE) -> loadImage()
        PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_LOADIMAGE) ->
            showRationaleForReadExternalStoreage(MainActivityLoadImagePermissionRequest(this))
        else -> ActivityCompat.requestPermissions(this, PERMISSION_LOADIMAGE, REQUEST_LOADIMAGE)
    }
}

internal const val REQUEST_SAVEOUTPUTBITMAPIFNEEDED = 1

internal val PERMISSION_SAVEOUTPUTBITMAPIFNEEDED = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun MainActivity.saveOutputBitmapIfNeededWithPermissionCheck() {
    when {
        PermissionUtils.hasSelfPermissions(this, *PERMISSION_SAVEOUTPUTBITMAPIFNEEDED) -> saveOutputBitmapIfNeeded()
        PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVEOUTPUTBITMAPIFNEEDED) ->
            showRationaleForWriteExternalStoreage(MainActivitySaveOutputBitmapIfNeededPermissionRequest(this))
        else -> ActivityCompat.requestPermissions(this, PERMISSION_SAVEOUTPUTBITMAPIFNEEDED, REQUEST_SAVEOUTPUTBITMAPIFNEEDED)
    }
}

fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_LOADIMAGE -> {
            // The action runs only when every entry in grantResults is granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                loadImage()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_LOADIMAGE)) {
                onReadExternalStorageNeverAskAgain()
            } else {
                onReadExternalStorageDenied()
            }
        }
        REQUEST_SAVEOUTPUTBITMAPIFNEEDED -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                saveOutputBitmapIfNeeded()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVEOUTPUTBITMAPIFNEEDED)) {
                onWriteExternalStorageNeverAskAgain()
            } else {
                onWriteExternalStorageDenied()
            }
        }
    }
}
