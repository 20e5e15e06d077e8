/*
 * Renders a loaded image inside a chosen frame and writes the result as a JPEG to public storage.
 * save() runs the whole path: read the source's size, pick a decode size capped at 2048 pixels,
 * decode the bitmap, draw it with the frame into a buffer sized to the frame, then compress the
 * buffer's bitmap to a file. The result pairs the saved path with the share flag from the
 * constructor. The path is null when the size is zero, the loading mode is not handled, or the
 * file cannot be opened.
 */
package com.mitaro.beyondscreenshot.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log

import com.mitaro.beyondscreenshot.dataobject.ImageLoaderData
import com.mitaro.beyondscreenshot.frame.BaseFrame
import com.mitaro.beyondscreenshot.glsl.PixelBuffer
import com.mitaro.beyondscreenshot.renderer.PreviewRenderer

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class ImageSaver(
        private val context: Context,
        private val selectedFrame: BaseFrame,
        private val inputImageData: ImageLoaderData,
        private val outputFilename: String,
        private val shareAfterSaved: Boolean
) {

    fun save(): ImageSaverData {
        return ImageSaverData(saveBitmap(), shareAfterSaved)
    }

    private fun saveBitmap(): String? {
        // An unhandled loading mode leaves this empty Point at 0x0, so the zero check below
        // returns null.
        var size: Point? = Point()

        when (inputImageData.mode) {
            ImageLoaderData.LoadingMode.MODE_FROM_ASSETS -> size = BitmapUtils.instance.getBitmapSizeInAssets(inputImageData.filename)
            ImageLoaderData.LoadingMode.MODE_FROM_CONTENT -> size = BitmapUtils.instance.getBitmapSizeInContent(inputImageData.filename)
            ImageLoaderData.LoadingMode.MODE_FROM_FILE_URI -> size = BitmapUtils.instance.getBitmapSizeInFileUri(inputImageData.filename)
            else -> {}
        }

        if (size == null) {
            throw NullPointerException()
        }

        if (size.x == 0 || size.y == 0) {
            return null
        }

        // Fit the longer side into maxDimension, unless the image is already smaller
        val maxDimension = 2048
        // Worked example: 4000x3000 gives h = 1536 and w = 2048. For 1000x3000, h becomes 6144, so
        // it is capped to 2048 and w = 682 by integer division. For 800x600, both sides are under
        // 2048, so the image keeps its own size.
        var h = size.y * maxDimension / size.x
        var w = maxDimension
        if (h > maxDimension) {
            h = maxDimension
            w = size.x * maxDimension / size.y
        }
        if (size.x < maxDimension && size.y < maxDimension) {
            w = size.x
            h = size.y
        }


        val inputBitmap: Bitmap?
        when (inputImageData.mode) {
            ImageLoaderData.LoadingMode.MODE_FROM_ASSETS -> inputBitmap = BitmapUtils.instance.loadBitmapFromAssets(inputImageData.filename, w, h)
            ImageLoaderData.LoadingMode.MODE_FROM_CONTENT -> inputBitmap = BitmapUtils.instance.loadBitmapFromContent(inputImageData.filename, w, h)
            ImageLoaderData.LoadingMode.MODE_FROM_FILE_URI -> inputBitmap = BitmapUtils.instance.loadBitmapFromFileUri(inputImageData.filename, w, h)
            else -> return null
        }

        // A null bitmap from the loader throws here.
        Log.d("Saving", "inputBitmap : " + inputBitmap!!.width + ", " + inputBitmap.height)

        // The output size comes from the selected frame, not from the input image.
        val outputWidth = selectedFrame.frameWidth
        val outputHeight = selectedFrame.frameHeight

        val bufferRenderer = PixelBuffer(outputWidth, outputHeight)
        val renderer = PreviewRenderer(context)
        bufferRenderer.setRenderer(renderer)

        // The image and the frame must both be set on the renderer before the buffer's bitmap is
        // read on the next line.
        renderer.setImageBitmap(inputBitmap)
        renderer.forceSetSelectedFrame(selectedFrame)
        val outputBitmap = bufferRenderer.bitmap

        // Everything is released only after the bitmap has been read out of the buffer.
        bufferRenderer.destroy()
        renderer.deleteImage()
        renderer.destroy()

        val fileUri = saveImage(outputFilename, outputBitmap)

        if (outputBitmap == null) {
            throw NullPointerException()
        }
        // The bitmap can be recycled here because its pixels are already written to the file.
        outputBitmap.recycle()

        return fileUri
    }

    private fun saveImage(fileName: String, image: Bitmap?): String? {
        return saveImage(FOLDER_AREA, fileName, image!!)
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to Pictures/folderName/fileName. It returns the
     * path as a string on success. Only FileNotFoundException is caught and turned into null;
     * other exceptions reach the caller.
     */
    private fun saveImage(folderName: String, fileName: String, image: Bitmap): String? {
        var success = false
        val file = getFile(folderName, fileName)
        val fileUri = file.toString()
        try {
            // Creates any missing folders. If the folder still does not exist, opening the stream
            // throws FileNotFoundException, which is caught below.
            file.parentFile.mkdirs()

            FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The scan runs asynchronously with an empty callback, so this method returns before
            // the gallery has indexed the file.
            MediaScannerConnection.scanFile(context, arrayOf<String>(file.toString()), null) { path, uri -> }
            success = true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return if (success) fileUri else null
    }

    /**
     * Result of save(): filename is the saved path, or null when nothing was written.
     */
    class ImageSaverData(
            var filename: String?,
            var isShareAfterSaved: Boolean
    )

    companion object {

        private val FOLDER_AREA = "BeyondScreenshot"

        /**
         * Resolves a name inside the app's own folder, so callers can locate a file saved by this
         * class.
         */
        fun getFile(fileName: String): File {
            return getFile(FOLDER_AREA, fileName)
        }

        /**
         * Only builds the path under the public Pictures directory; it neither creates nor checks
         * the file.
         */
        fun getFile(folderName: String, fileName: String): File {
            val folderPhotos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            return File(folderPhotos, "$folderName/$fileName")
        }
    }
}
