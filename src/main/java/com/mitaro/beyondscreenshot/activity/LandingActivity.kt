/*
 * Start screen that lets the user pick a gallery image and forwards its Uri to MainActivity. It
 * also fits a top image above a bottom panel: onWindowFocusChanged calls recalculateLayout, which
 * sizes both views and places the drawable with a matrix.
 */
package com.mitaro.beyondscreenshot.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.mitaro.beyondscreenshot.R

import kotlinx.android.synthetic.main.activity_landing.*

class LandingActivity : AppCompatActivity() {
    // Matched in onActivityResult to recognize the gallery pick result.
    private val REQUEST_CODE_PICK_FROM_GALLERY: Int = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        init()
        initInstances()
    }

    fun init() {

    }

    fun initInstances() {
        findViewById<ImageButton>(R.id.btnChooseScreenshot).setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_PICK_FROM_GALLERY -> {
                if (resultCode == Activity.RESULT_OK
                    && data != null) {
                    // Get image uri and pass it to main activity
                    val fileUri = data.data

                    // Go to main activity
                    val newIntent = Intent(this, MainActivity::class.java)
                    // MainActivity reads the picked Uri from EXTRA_STREAM; a cancelled pick or a
                    // null data intent starts nothing.
                    newIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                    startActivity(newIntent)
                }
                else {
                    // No file is selected, do nothing
                }
            }
        }
    }

    fun recalculateLayout() {
        // Skips the whole fit when codeLayoutRecalculationNeeded resolves to null.
        if (codeLayoutRecalculationNeeded == null)
            return

        val width = rootLayout.width
        val height = rootLayout.height

        if (width == 0 || height == 0)
            return

        // Fit image to non shaded area
        // Get original image size
        val originalImageWidth = imageTop.drawable.intrinsicWidth.toFloat()
        val originalImageHeight = imageTop.drawable.intrinsicHeight.toFloat()

        // Calculate image size
        val imageWidth = width.toFloat()
        val imageScale = imageWidth / originalImageWidth
        // The image is scaled to the full root width, keeping its aspect ratio; e.g. a 1440x2960
        // drawable on a 1080-wide root gives scale 0.75 and height 2220.
        val imageHeight = (originalImageHeight * imageWidth / originalImageWidth).toInt()

        // Calculate shaded area
        var shadedAreaHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, resources.displayMetrics).toInt()
        // The bottom panel is at least 180dp and grows to take any space the scaled image cannot
        // fill, so the top area is never taller than the image; e.g. height 3000 with 540px of
        // shading gives 2460 > 2220, so shading becomes 780.
        if (height - shadedAreaHeight > imageHeight) {
            shadedAreaHeight = height - imageHeight
        }

        val nonShadedAreaHeight = height - shadedAreaHeight

        // Apply to view
        var layoutParams: RelativeLayout.LayoutParams

        // Set view below bg height
        layoutParams = viewBelowBg.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = shadedAreaHeight
        viewBelowBg.layoutParams = layoutParams

        // Set image top height
        layoutParams = imageTop.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = nonShadedAreaHeight
        imageTop.layoutParams = layoutParams

        // Adjust image scale (matrix)
        imageTop.scaleType = ImageView.ScaleType.MATRIX

        // Do actual scale and position
        val matrix = imageTop.imageMatrix
        val paddedHeight = (nonShadedAreaHeight - imageTop.paddingTop - imageTop.paddingBottom).toFloat()
        // This is zero or negative, so the image bottom aligns with the padded area's bottom and
        // any excess is cut off at the top; e.g. 1460 - 2220 = -760.
        val bottomOffset = paddedHeight - imageHeight
        // Resetting keeps repeated calls from compounding scale and translation.
        matrix.reset()
        matrix.postScale(imageScale, imageScale)
        matrix.postTranslate(0f, bottomOffset)
        imageTop.imageMatrix = matrix
    }

    // Runs once the window is laid out and again on every focus change, whether focus is gained or
    // lost.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        recalculateLayout()
    }
}
