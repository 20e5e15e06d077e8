/*
 * Dialog button listener that continues whichever PermissionRequest it was given, calling its
 * proceed method on any click.
 */
package com.mitaro.beyondscreenshot.activity

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

internal class MainActivityShowRationaleForReadExternalStoreageClosure(private val request: PermissionRequest) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        request.proceed()
    }
}
