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

    protected var screenShotTopLeft = PointF(0f, 0f)
    protected var screenShotTopRight = PointF(0f, 0f)
    protected var screenShotBottomLeft = PointF(0f, 0f)
    protected var screenShotBottomRight = PointF(0f, 0f)

    protected fun setupScreenshotArea(width: Int, height: Int, topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, backLeftX: Float, backLeftY: Float, backRightX: Float, backRightY: Float) {
        frameWidth = width
        frameHeight = height

        calculateArea(width, height, topLeftX, topLeftY, topRightX, topRightY, backLeftX, backLeftY, backRightX, backRightY, screenShotTopLeft, screenShotTopRight, screenShotBottomLeft, screenShotBottomRight)
    }

    protected fun calculateArea(width: Int, height: Int, topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, backLeftX: Float, backLeftY: Float, backRightX: Float, backRightY: Float, topLeftresult: PointF, topRightresult: PointF, bottomLeftresult: PointF, bottomRightresult: PointF) {

        val floatHeight = height.toFloat()

        // Reverse top with bottom and flip y against the height
        topLeftresult.x = backLeftX
        topLeftresult.y = floatHeight - backLeftY
        topRightresult.x = backRightX
        topRightresult.y = floatHeight - backRightY

        bottomLeftresult.x = topLeftX
        bottomLeftresult.y = floatHeight - topLeftY
        bottomRightresult.x = topRightX
        bottomRightresult.y = floatHeight - topRightY
    }

    open fun activate() {
        isActivated = true
    }

    open fun deactivate() {
        isActivated = false
    }

    open fun cloneFrame(): BaseFrame {
        return javaClass.newInstance()
    }

    /**
     * the main draw function in openGL
     */
    open fun draw(glslProgramNormal: GLSLProgramNormal?, screenshotTextureId: Int, frameCubeBuffer: FloatBuffer, mGLTextureBuffer: FloatBuffer) {

    }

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
