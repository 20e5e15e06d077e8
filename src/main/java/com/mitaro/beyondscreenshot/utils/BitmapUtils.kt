package com.mitaro.beyondscreenshot.utils

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore

import com.mitaro.beyondscreenshot.manager.Contextor

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Singleton reached through instance. The context is taken from Contextor once, when the instance
 * is first built.
 */
class BitmapUtils private constructor() {
    private val mContext: Context = Contextor.getInstance().context

    companion object {
        @JvmField
        var instance = BitmapUtils()

        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            // Example: a 4000x3000 image with a 1000x1000 request. Halves are 2000 and 1500; both
            // exceed 1000 at 1, so the sample becomes 2. At 2, 1500 / 2 = 750 is not above 1000,
            // so it stops at 2 and the decode is 2000x1500.
            if (height > reqHeight || width > reqWidth) {

                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        /**
         * Like calculateInSampleSize, but first shrinks the requested box to the image's aspect
         * ratio so the sample targets the fitted size. For the 4000x3000 image in 1000x1000 the
         * result is 2, which decodes 2000x1500; callers scale the rest with a Matrix.
         */
        fun calculateInSampleSizeThatFitInside(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            var rH = reqHeight
            var rW = reqWidth
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            // Guards the divisions by rH, width and height below. A zero side on either size means
            // no subsampling.
            if (width == 0 || height == 0 || rW == 0 || rH == 0) {
                return inSampleSize
            }

            // rW * height is computed in Int, so it must stay below Int.MAX_VALUE. Comparing width
            // with rW * height / rH compares the aspect ratios without floats. Example: a
            // 4000x3000 image in a 1000x1000 box gives 3,000,000 / 1000 = 3000, and 4000 > 3000,
            // so rH becomes 3,000,000 / 4000 = 750 and the box is 1000x750.
            val reqWidthTimesHeight = rW * height
            if (width > reqWidthTimesHeight / rH) {    // image is relatively wider => shrink the requested height to its aspect ratio
                rH = reqWidthTimesHeight / width
            } else {    // image is relatively taller => shrink the requested width to its aspect ratio
                rW = rH * width / height
            }

            if (height > rH || width > rW) {

                val halfHeight = height / 2
                val halfWidth = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize > rH && halfWidth / inSampleSize > rW) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        /**
         * Converts the orientation provided in the
         * [ExifInterface#ORIENTATION_*](http://developer.android.com/reference/android/media/ExifInterface.html#ORIENTATION_NORMAL)
         * constants like ExifInterface#ORIENTATION_ROTATE_90 to degrees.
         *
         * @param orientation one of the constants like ExifInterface#ORIENTATION_ROTATE_90.
         * @return the degrees to rotate an image in the argumented orientation, 0 if default.
         */
        private fun exifToDegrees(orientation: Int): Int {
            // Mirrored and transposed orientations also map to 0, so only pure rotations are
            // corrected.
            return when {
                orientation == ExifInterface.ORIENTATION_ROTATE_90 -> 90
                orientation == ExifInterface.ORIENTATION_ROTATE_180 -> 180
                orientation == ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }

        fun getRotationFromFileUri(context: Context, contentUri: Uri): Int {
            // Reads EXIF straight from the URI path, so it suits file URIs only. Any failure means
            // no rotation.
            val filePath = contentUri.path

            try {
                val exif = ExifInterface(filePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                return exifToDegrees(orientation)
            } catch (e: Exception) {
                return 0
            }

        }

        /**
         * Returns the degrees in clockwise. Values are 0, 90, 180, or 270.
         */
        fun getRotationFromUri(context: Context, contentUri: Uri): Int {
            // The path comes from the MediaStore DATA column. If it is null or unreadable, the
            // exception is caught and 0 is returned.
            val filePath = getRealPathFromUri(context, contentUri)

            try {
                val exif = ExifInterface(filePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                return exifToDegrees(orientation)
            } catch (e: Exception) {
                return 0
            }

        }

        fun getRealPathFromUri(context: Context, contentUri: Uri): String? {
            var cursor: Cursor? = null
            try {
                val proj = arrayOf(MediaStore.Images.Media.DATA)
                cursor = context.contentResolver.query(contentUri, proj, null, null, null)
                // A null cursor fails here and an empty one fails on getString. Both are caught
                // and give null, and the cursor is closed either way.
                val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                return cursor.getString(column_index)
            } catch (e: Exception) {
                return null
            } finally {
                cursor?.close()
            }
        }
    }


    /**
     * Get android.graphics.drawable.Drawable from asset file
     *
     * @param filename  asset file name
     * @return Drawable object or null if any error occurred
     */
    fun getDrawableFromAssets(filename: String): Drawable? {
        try {
            val inputStream = mContext.assets.open(filename)
            return inputStream.use { Drawable.createFromStream(it, null) }
        } catch (ignored: IOException) {
            return null
        }
    }

    /**
     * Get android.graphics.drawable.Drawable from asset file
     *
     * @param filename
     * @param preferredWidth  Desired width in pixels
     * @param preferredHeight Desired height in pixels
     * @return Drawable object or null if any error occurred
     */

    fun getDrawableFromAssets(filename: String, preferredWidth: Int, preferredHeight: Int): Drawable? {
        try {
            val scaledBitmap = loadBitmapFromAssets(filename) ?: return null
            // Scales to exactly the given size, ignoring aspect ratio, without filtering.
            return BitmapDrawable(mContext.resources, Bitmap.createScaledBitmap(scaledBitmap, preferredWidth, preferredHeight, false))
        } catch (ignored: IOException) {
            return null
        }

    }

    /**
     * Load android.graphics.Bitmap from asset file
     *
     * @param filename
     * @return Bitmap object or null if any error occurred
     */
    fun loadBitmapFromAssets(filename: String): Bitmap? {
        try {
            val inputStream = mContext.assets.open(filename)
            return inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (ignored: IOException) {
            return null
        }

    }

    /**
     * Load android.graphics.Bitmap from asset file
     *
     * @param filename        asset file name
     * @param preferredWidth  Desired width in pixels (0 for original)
     * @param preferredHeight Desired height in pixels (0 for original)
     * @return Bitmap object or null if any error occurred
     */
    fun loadBitmapFromAssets(filename: String, preferredWidth: Int, preferredHeight: Int): Bitmap? {
        if (preferredWidth == 0 || preferredHeight == 0) {
            return loadBitmapFromAssets(filename)
        }

        try {
            val inputStream = mContext.assets.open(filename)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, Rect(), options)
            // The bounds pass has consumed the stream, and reset() rewinds it so the same stream
            // can be decoded again. The result is only power-of-two sampled, so it can be up to
            // about twice the preferred size.
            inputStream.reset()

            options.inSampleSize = calculateInSampleSizeThatFitInside(options, preferredWidth, preferredHeight)
            options.inJustDecodeBounds = false

            return inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) }

        } catch (ignored: IOException) {
            return null
        }

    }

    /**
     * Resize android.graphics.Bitmap with exact size
     *
     * @param bm        original Bitmap
     * @param newWidth  new width
     * @param newHeight new height
     * @return resized Bitmap object
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // Each axis scales on its own, so the aspect ratio is not kept. Example: 200x100 to
        // 100x100 scales by 0.5 and 1.0.
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
    }

    /**
     * Get bitmap size from asset file
     *
     * @param filename
     * @return android.graphics.Point include width and height of bitmap
     */

    fun getBitmapSizeInAssets(filename: String): Point {
        try {
            val inputStream = mContext.assets.open(filename)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, Rect(), options)
            inputStream.close()
            return Point(options.outWidth, options.outHeight)
        } catch (ignored: IOException) {
            // (0, 0) stands for an asset that could not be opened.
            return Point(0, 0)
        }

    }

    /**
     * Load android.graphics.Bitmap from content provider.
     *
     * @param uriString
     * @return Bitmap object or null if any error occurred
     */
    fun loadBitmapFromContent(uriString: String): Bitmap? {
        val uri = Uri.parse(uriString)
        val rotation = getRotationFromUri(mContext, uri)

        try {
            val decodedBitmap = mContext.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

            if (rotation == 0) {
                return decodedBitmap
            }

            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.width, decodedBitmap.height, matrix, true)
            // The matrix holds a non-zero rotation, so createBitmap returns a new bitmap and the
            // source can be recycled.
            decodedBitmap.recycle()
            return rotatedBitmap
        } catch (ignored: IOException) {
            return null
        } catch (ignored: SecurityException) {
            return null
        }

    }

    /**
     * Load android.graphics.Bitmap from content provider.
     *
     * @param uriString
     * @param preferredWidth  Desired width in pixels (0 for original)
     * @param preferredHeight Desired height in pixels (0 for original)
     * @return Bitmap object or null if any error occurred
     */
    fun loadBitmapFromContent(uriString: String, preferredWidth: Int, preferredHeight: Int): Bitmap? {
        if (preferredWidth == 0 || preferredHeight == 0) {
            return loadBitmapFromContent(uriString)
        }

        val uri = Uri.parse(uriString)
        val rotation = getRotationFromUri(mContext, uri)

        try {
            var inputStream = mContext.contentResolver.openInputStream(uri)

            // options holds all the decoding parameters
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) }
            // The first stream was used up and closed by the bounds pass, so a second one is
            // opened for the real decode.
            inputStream = mContext.contentResolver.openInputStream(uri)

            // Rotation is only ever 0, 90, 180 or 270, so this means a quarter turn. The box is
            // swapped because sampling sees the unrotated image. Example: a 3000x4000 image at 90
            // degrees with a 1000x500 box samples at 4, decodes 750x1000 and shows as 1000x750.
            // The scale is min(1.0, 0.667), so the result is 667x500.
            if (rotation != 0 && rotation != 180) {
                options.inSampleSize = calculateInSampleSizeThatFitInside(options, preferredHeight, preferredWidth)
            } else {
                options.inSampleSize = calculateInSampleSizeThatFitInside(options, preferredWidth, preferredHeight)
            }
            options.inJustDecodeBounds = false

            val decodedBitmap = inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) } ?: return null
            // the size it has once turned
            val width = if (rotation != 0 && rotation != 180) decodedBitmap.height else decodedBitmap.width
            val height = if (rotation != 0 && rotation != 180) decodedBitmap.width else decodedBitmap.height

            val scaleWidth = preferredWidth.toFloat() / width
            val scaleHeight = preferredHeight.toFloat() / height


            // The decoded bitmap is returned as is only when no rotation is needed and it already
            // fits. Otherwise a single createBitmap both rotates and scales it.
            if (rotation == 0 && decodedBitmap.width <= preferredWidth && decodedBitmap.height <= preferredHeight) {
                return decodedBitmap
            }

            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            // Uniform scale by the smaller ratio keeps the aspect ratio and fits the result inside
            // the preferred box. A bitmap that already fits is never scaled up.
            if (width > preferredWidth || height > preferredHeight) {
                val scale = Math.min(scaleWidth, scaleHeight)
                matrix.postScale(scale, scale)
            }

            val rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.width, decodedBitmap.height, matrix, true)
            decodedBitmap.recycle()
            return rotatedBitmap
        } catch (ignored: IOException) {
            return null
        } catch (ignored: SecurityException) {
            return null
        }

    }

    /**
     * Get bitmap size from content provider
     *
     * @param uriString
     * @return android.graphics.Point include width and height of bitmap
     */
    fun getBitmapSizeInContent(uriString: String): Point? {
        val uri = Uri.parse(uriString)
        val rotation = getRotationFromUri(mContext, uri)

        try {
            val inputStream = mContext.contentResolver.openInputStream(uri)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, Rect(), options)
            inputStream!!.close()

            // Size is reported as displayed, with sides swapped for a quarter turn. An IOException
            // gives (0, 0), but a SecurityException gives null.
            return if (rotation != 0 && rotation != 180) Point(options.outHeight, options.outWidth)
            else Point(options.outWidth, options.outHeight)
        } catch (ignored: IOException) {
            return Point(0, 0)
        } catch (ignored: SecurityException) {
            return null
        }

    }

    /**
     * Load android.graphics.Bitmap from file provider.
     *
     * @param uriString
     * @return Bitmap object or null if any error occurred
     */
    fun loadBitmapFromFileUri(uriString: String): Bitmap? {
        val uri = Uri.parse(uriString)
        val rotation = getRotationFromFileUri(mContext, uri)

        try {
            val img = File(uri.path)

            val bitmap = FileInputStream(img).use { BitmapFactory.decodeStream(it) }

            if (rotation == 0) {
                return bitmap
            }

            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.recycle()
            return rotatedBitmap
        } catch (ignored: IOException) {
            return null
        }

    }

    /**
     * Load android.graphics.Bitmap from file provider.
     *
     * @param uriString
     * @param preferredWidth  Desired width in pixels (0 for original)
     * @param preferredHeight Desired height in pixels (0 for original)
     * @return Bitmap object or null if any error occurred
     */
    fun loadBitmapFromFileUri(uriString: String, preferredWidth: Int, preferredHeight: Int): Bitmap? {
        if (preferredWidth == 0 || preferredHeight == 0) {
            return loadBitmapFromFileUri(uriString)
        }

        val uri = Uri.parse(uriString)
        val rotation = getRotationFromFileUri(mContext, uri)

        try {
            val img = File(uri.path)
            var inputStream: InputStream? = FileInputStream(img)

            // options holds all the decoding parameters
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) }
            // The second stream comes from the content resolver for the same URI, not from the
            // file.
            inputStream = mContext.contentResolver.openInputStream(uri)

            if (rotation != 0 && rotation != 180) {
                options.inSampleSize = calculateInSampleSizeThatFitInside(options, preferredHeight, preferredWidth)
            } else {
                options.inSampleSize = calculateInSampleSizeThatFitInside(options, preferredWidth, preferredHeight)
            }
            options.inJustDecodeBounds = false

            val decodedBitmap = inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) } ?: return null
            // the size it has once turned
            val width = if (rotation != 0 && rotation != 180) decodedBitmap.height else decodedBitmap.width
            val height = if (rotation != 0 && rotation != 180) decodedBitmap.width else decodedBitmap.height

            val scaleWidth = preferredWidth.toFloat() / width
            val scaleHeight = preferredHeight.toFloat() / height


            if (rotation == 0 && decodedBitmap.width <= preferredWidth && decodedBitmap.height <= preferredHeight) {
                return decodedBitmap
            }

            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())
            if (width > preferredWidth || height > preferredHeight) {
                val scale = Math.min(scaleWidth, scaleHeight)
                matrix.postScale(scale, scale)
            }

            val rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.width, decodedBitmap.height, matrix, true)
            decodedBitmap.recycle()
            return rotatedBitmap
        } catch (ignored: IOException) {
            return null
        } catch (ignored: SecurityException) {
            return null
        }

    }

    /**
     * Get bitmap size from file provider.
     *
     * @param uriString
     * @return android.graphics.Point include width and height of bitmap
     */
    fun getBitmapSizeInFileUri(uriString: String): Point {
        val uri = Uri.parse(uriString)
        val rotation = getRotationFromFileUri(mContext, uri)

        try {
            val img = File(uri.path)

            val inputStream = FileInputStream(img)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, Rect(), options)
            inputStream.close()

            return if (rotation != 0 && rotation != 180)
                Point(options.outHeight, options.outWidth)
            else
                Point(options.outWidth, options.outHeight)
        } catch (ignored: IOException) {
            return Point(0, 0)
        }

    }

    /**
     * Load and crop a bitmap to fixed aspect ratio with a content provider
     *
     * @param uriString
     * @param width
     * @param height
     * @return cropped Bitmap object or null if any error occurred
     */
    fun resizeAndCropBitmapFromContent(uriString: String, width: Int, height: Int): Bitmap? {
        val uri = Uri.parse(uriString)
        val rotation = getRotationFromUri(mContext, uri)
        var selectedBitmap: Bitmap?

        try {
            var inputStream = mContext.contentResolver.openInputStream(uri)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) }
            inputStream = mContext.contentResolver.openInputStream(uri)

            if (rotation == 90 || rotation == 270) {
                // swap width and height cause sampling should consider the rotation
                options.inSampleSize = calculateInSampleSizeThatFitInside(options, height, width)
            } else {
                options.inSampleSize = calculateInSampleSizeThatFitInside(options, width, height)
            }
            options.inJustDecodeBounds = false

            selectedBitmap = inputStream.use { BitmapFactory.decodeStream(it, Rect(), options) }
        } catch (ignored: IOException) {
            return null
        } catch (ignored: SecurityException) {
            return null
        }

        // Continue if is succeed to create sampled bitmap
        if (selectedBitmap != null) {

            // Fix rotation
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                val rotatedBitmap = Bitmap.createBitmap(selectedBitmap, 0, 0, selectedBitmap.width, selectedBitmap.height, matrix, true)
                selectedBitmap.recycle()
                selectedBitmap = rotatedBitmap
            }

            // Create target bitmap
            val croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // Calculate scale
            val ratioBitmap = selectedBitmap.width * height / selectedBitmap.height
            val ratioTarget = width

            val destinationRect: RectF
            val scaledHeight: Float
            val scaledWidth: Float
            if (ratioBitmap < ratioTarget) {
                // Keep width and scale down and crop height.
                val offsetRatio = selectedBitmap.height * width / selectedBitmap.width
                scaledHeight = offsetRatio.toFloat()

                destinationRect = RectF(0f, (height - scaledHeight) / 2, width.toFloat(), (height + scaledHeight) / 2)
            } else {
                // Keep height and scale down and crop width.
                val offsetRatio = selectedBitmap.width * height / selectedBitmap.height
                scaledWidth = offsetRatio.toFloat()

                destinationRect = RectF((width - scaledWidth) / 2, 0f, (width + scaledWidth) / 2, height.toFloat())
            }

            // Scale and crop
            val canvas = Canvas(croppedBitmap)
            canvas.drawBitmap(selectedBitmap!!, null, destinationRect, null)

            selectedBitmap.recycle()
            return croppedBitmap
        }

        return null
    }
}
