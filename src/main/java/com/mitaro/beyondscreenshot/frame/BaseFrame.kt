/*
 * Defines what every frame shares: an id and icon paths, a frame size in pixels, an activation
 * flag and the four screenshot corners. Subclasses pass rectangles in y-down frame pixels to
 * setupScreenshotArea or calculateArea, which convert them to y-up corners, and override draw to
 * render with those results.
 */
package com.mitaro.beyondscreenshot.frame

import android.graphics.PointF
import com.mitaro.beyondscreenshot.glsl.GLSLProgramNormal
import java.nio.FloatBuffer

abstract class BaseFrame {

    abstract var id: Int

    abstract var name: String
    abstract var iconPath: String
    abstract var iconSelectedPath: String
    abstract var iconUnselectedPath: String

    var frameWidth = 0
    var frameHeight = 0

    protected var isActivated = false

    /**
     * Filled by setupScreenshotArea in y-up frame pixels.
     */
    protected var screenShotTopLeft = PointF(0f, 0f)
    protected var screenShotTopRight = PointF(0f, 0f)
    protected var screenShotBottomLeft = PointF(0f, 0f)
    protected var screenShotBottomRight = PointF(0f, 0f)

    protected fun setupScreenshotArea(width: Int, height: Int, topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float, bottomRightX: Float, bottomRightY: Float) {
        frameWidth = width
        frameHeight = height

        calculateArea(width, height, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY, screenShotTopLeft, screenShotTopRight, screenShotBottomLeft, screenShotBottomRight)
    }

    /**
     * Swaps the top and bottom corners and flips y, leaving x unchanged. With height 1000, a
     * rectangle from y 152 to 842 gives top results at y 158 and bottom results at y 848.
     */
    protected fun calculateArea(width: Int, height: Int, topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float, bottomRightX: Float, bottomRightY: Float, topLeftResult: PointF, topRightResult: PointF, bottomLeftResult: PointF, bottomRightResult: PointF) {

        val floatHeight = height.toFloat()

        // Reverse top with bottom and flip y against the height
        topLeftResult.x = bottomLeftX
        topLeftResult.y = floatHeight - bottomLeftY
        topRightResult.x = bottomRightX
        topRightResult.y = floatHeight - bottomRightY

        bottomLeftResult.x = topLeftX
        bottomLeftResult.y = floatHeight - topLeftY
        bottomRightResult.x = topRightX
        bottomRightResult.y = floatHeight - topRightY
    }

    open fun activate() {
        isActivated = true
    }

    open fun deactivate() {
        isActivated = false
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor, so subclasses whose
     * constructors take arguments, such as AutoPortraitFrame, override this.
     */
    open fun cloneFrame(): BaseFrame {
        return javaClass.newInstance()
    }

    /**
     * the main draw function in openGL
     */
    open fun draw(glslProgramNormal: GLSLProgramNormal?, screenshotTextureId: Int, frameCubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {

    }

    /**
     * Maps buffer2's corners, read as -1..1 values, into buffer1's rectangle, using buffer1's x
     * span (elements 0 and 2) and y span (elements 1 and 5). With buffer1 x from -0.5 to 0.5, a
     * buffer2 x of -1 becomes -0.5 and 1 becomes 0.5. The absolute gets ignore buffer positions,
     * and targetBuffer needs room for 8 floats.
     */
    protected fun crossBuffer(buffer1: FloatBuffer, buffer2: FloatBuffer, targetBuffer: FloatBuffer) {
        val result = FloatArray(8)

        result[0] = buffer1.get(0) + (buffer1.get(2) - buffer1.get(0)) * (buffer2.get(0) + 1) / 2f // left
        result[1] = buffer1.get(1) + (buffer1.get(5) - buffer1.get(1)) * (buffer2.get(1) + 1) / 2f // top
        result[2] = buffer1.get(0) + (buffer1.get(2) - buffer1.get(0)) * (buffer2.get(2) + 1) / 2f // right
        result[3] = buffer1.get(1) + (buffer1.get(5) - buffer1.get(1)) * (buffer2.get(1) + 1) / 2f // top

        result[4] = buffer1.get(0) + (buffer1.get(2) - buffer1.get(0)) * (buffer2.get(0) + 1) / 2f // left
        result[5] = buffer1.get(1) + (buffer1.get(5) - buffer1.get(1)) * (buffer2.get(5) + 1) / 2f // bottom
        result[6] = buffer1.get(0) + (buffer1.get(2) - buffer1.get(0)) * (buffer2.get(2) + 1) / 2f // right
        result[7] = buffer1.get(1) + (buffer1.get(5) - buffer1.get(1)) * (buffer2.get(5) + 1) / 2f // bottom

        targetBuffer.clear()
        targetBuffer.put(result).position(0)
    }

}
