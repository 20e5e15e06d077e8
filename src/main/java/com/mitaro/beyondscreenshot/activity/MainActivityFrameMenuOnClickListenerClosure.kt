package com.mitaro.beyondscreenshot.activity

import android.view.View

internal class MainActivityFrameMenuOnClickListenerClosure(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Mark as modified
        activity.modified = true

        // Change selected frame
        activity.renderer?.let {
            // Frame swap runs on the renderer's draw thread; resizing the preview must go back to
            // the UI thread.
            it.runOnDraw {
                // Deactivate current frame
                activity.renderer?.selectedFrame?.deactivate()

                // Select other frame
                activity.renderer?.selectFrameById(view.id)

                // Activate new frame
                activity.renderer?.selectedFrame?.activate()

                // Adjust opengl height and update preview
                activity.runOnUiThread {
                    activity.recalculatePreviewerSize()
                }
            }
        }
    }
}
