/*
 * Decodes a list of image requests, in order, through the BitmapUtils singleton, choosing the
 * asset, content-provider or file-URI loader from each request's mode.
 */
package com.mitaro.beyondscreenshot.utils

import android.graphics.Bitmap

import com.mitaro.beyondscreenshot.dataobject.ImageLoaderData

class ImageLoader(vararg loadRequests: ImageLoaderData) {

    /**
     * Requests keep their constructor order, so the returned bitmaps match it, but only when every
     * mode is one of the three handled below; any other mode adds nothing.
     */
    internal var loadRequestArr = ArrayList<ImageLoaderData>()

    init {
        for (i in loadRequests.indices) {
            loadRequestArr.add(loadRequests[i])
        }
    }

    fun load(): ArrayList<Bitmap> {
        val bitmapArr = ArrayList<Bitmap>()
        val totalFile = loadRequestArr.size

        // A preferred width or height of 0 makes the chosen loader decode at full size, unscaled.
        for (i in 0 until totalFile) {
            if (loadRequestArr[i].mode == ImageLoaderData.LoadingMode.MODE_FROM_ASSETS) {
                // The !! throws when a loader returns null, so one failed decode aborts the whole
                // load.
                val bitmap = BitmapUtils.instance.loadBitmapFromAssets(loadRequestArr[i].filename, loadRequestArr[i].preferredWidth, loadRequestArr[i].preferredHeight)!!
                bitmapArr.add(bitmap)
            } else if (loadRequestArr[i].mode == ImageLoaderData.LoadingMode.MODE_FROM_CONTENT) {
                val bitmap = BitmapUtils.instance.loadBitmapFromContent(loadRequestArr[i].filename, loadRequestArr[i].preferredWidth, loadRequestArr[i].preferredHeight)!!
                bitmapArr.add(bitmap)
            } else if (loadRequestArr[i].mode == ImageLoaderData.LoadingMode.MODE_FROM_FILE_URI) {
                val bitmap = BitmapUtils.instance.loadBitmapFromFileUri(loadRequestArr[i].filename, loadRequestArr[i].preferredWidth, loadRequestArr[i].preferredHeight)!!
                bitmapArr.add(bitmap)
            }
        }

        return bitmapArr
    }
}
