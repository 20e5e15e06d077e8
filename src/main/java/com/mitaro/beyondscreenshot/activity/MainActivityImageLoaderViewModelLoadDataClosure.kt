/*
 * Background task that picks a loading mode from the image Uri string and loads that image,
 * together with the watermark and drop shadow assets, through ImageLoader. It then posts the
 * single result to the model's loaderResult on the UI thread.
 */
package com.mitaro.beyondscreenshot.activity

import android.net.Uri

import com.mitaro.beyondscreenshot.MainApplication
import com.mitaro.beyondscreenshot.dataobject.ImageLoaderData
import com.mitaro.beyondscreenshot.utils.ImageLoader

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class MainActivityImageLoaderViewModelLoadDataClosure
    (
        private val model: MainActivity.ImageLoaderViewModel,
        private val fileUriString: String,
        private val preferredWidth: Int,
        private val preferredHeight: Int
) : (AnkoAsyncContext<MainActivity.ImageLoaderViewModel>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity.ImageLoaderViewModel>) {
        // Detect mode
        val fileUri = Uri.parse(fileUriString)

        // Only a file scheme selects file-Uri loading; every other scheme, or no scheme, falls
        // back to content loading.
        var loadingMode = if (fileUri.scheme == "file")
            ImageLoaderData.LoadingMode.MODE_FROM_FILE_URI
        else
            ImageLoaderData.LoadingMode.MODE_FROM_CONTENT

        // The mock screenshot path carries no scheme, so an exact match with it overrides the mode
        // to asset loading.
        if (fileUriString == MainApplication.MOCK_SS_ASSET_FILE)
            loadingMode = ImageLoaderData.LoadingMode.MODE_FROM_ASSETS

        // Do load
        val loader = ImageLoader(
            ImageLoaderData(
                loadingMode,
                fileUriString,
                preferredWidth,
                preferredHeight
            ),
            ImageLoaderData(
                ImageLoaderData.LoadingMode.MODE_FROM_ASSETS,
                "watermark.png",
                0, 0
            ),
            ImageLoaderData(
                ImageLoaderData.LoadingMode.MODE_FROM_ASSETS,
                "drop_shadow.png",
                0, 0
            )
        )
        // Runs synchronously on the calling worker thread; only the assignment of the result is
        // moved to the UI thread.
        val result = loader.load()

        // Go back to UI thread
        asyncContext.uiThread {
            // Send result to UI
            model.loaderResult.value = result
        }
    }

}
