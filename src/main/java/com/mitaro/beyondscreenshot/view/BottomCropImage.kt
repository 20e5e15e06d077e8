/*
 * An ImageView that scales its drawable to fill the content width and pins the image's bottom edge
 * to the view's bottom, so overflow is cut from the top. Each size change rebuilds the matrix.
 * When the scaled image is shorter than the view, the layout height shrinks to fit it.
 */
package com.mitaro.beyondscreenshot.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Customize ImageView to crop bottom
 */
class BottomCropImage : ImageView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private fun init() {
        // The matrix scale type is needed so that the imageMatrix set in onSizeChanged takes
        // effect; other scale types replace it.
        scaleType = ScaleType.MATRIX
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val m = Matrix()

        val viewWidth = (width - paddingLeft - paddingRight).toFloat()
        val viewHeight = (height - paddingTop - paddingBottom).toFloat()
        // A drawable must already be set when the first size change happens.
        val imageWidth = drawable.intrinsicWidth.toFloat()
        val imageHeight = drawable.intrinsicHeight.toFloat()
        val scale = viewWidth / imageWidth
        val newHeight = imageHeight * scale
        m.postScale(scale, scale)
        // Example: a 400x300 content area and a 200x400 image give scale 2 and newHeight 800. The
        // shift of -500 shows only the bottom 300 pixels of the image.
        m.postTranslate(0f, (0 - newHeight + viewHeight))

        var newh = viewHeight.toInt()
        // With a 200x100 image in the same view, newHeight is 200, so the view height drops to
        // 200.
        if (newHeight < viewHeight) newh = newHeight.toInt()

        imageMatrix = m

        val layoutParams = layoutParams
        layoutParams.height = newh
        setLayoutParams(layoutParams)

        // The parent receives the adjusted height, not the measured h.
        super.onSizeChanged(w, newh, oldw, oldh)
    }
}
