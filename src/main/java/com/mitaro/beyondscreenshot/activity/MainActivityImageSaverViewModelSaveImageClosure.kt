/*
 * Background task that builds an ImageSaver from the selected frame, input image data, filename
 * and share flag, runs its save, and hands the result to the model's saverResult on the UI thread.
 */
package com.mitaro.beyondscreenshot.activity

import android.content.Context

import com.mitaro.beyondscreenshot.dataobject.ImageLoaderData
import com.mitaro.beyondscreenshot.frame.BaseFrame
import com.mitaro.beyondscreenshot.utils.ImageSaver

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class MainActivityImageSaverViewModelSaveImageClosure
    (
        private val model: MainActivity.ImageSaverViewModel,
        private val context: Context,
        private val selectedFrame: BaseFrame,
        private val inputImageData: ImageLoaderData,
        private val filename: String,
        private val shareAfterSaved: Boolean
) : (AnkoAsyncContext<MainActivity.ImageSaverViewModel>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity.ImageSaverViewModel>) {
        // save() blocks this worker thread; the constructor arguments are passed through unchanged
        // from the closure's fields.
        val saverResult = ImageSaver(
            context,
            selectedFrame,
            inputImageData,
            filename,
            shareAfterSaved
        ).save()

        // Go back to UI thread
        asyncContext.uiThread {
            // Send result to UI
            model.saverResult.value = saverResult
        }
    }

}
