/*
 * A single stateless dialog button listener; clicking it runs no code.
 */
package com.mitaro.beyondscreenshot.activity

import android.content.DialogInterface

internal object MainActivityFinishCancelClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Do nothing
    }
}
