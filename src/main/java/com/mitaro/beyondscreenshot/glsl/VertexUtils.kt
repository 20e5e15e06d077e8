package com.mitaro.beyondscreenshot.glsl

import android.graphics.PointF

import java.nio.FloatBuffer

object VertexUtils {
    /**
     * A triangle strip over the whole viewport: bottom left, bottom right, top left, top right (y up).
     */
    val CUBE = floatArrayOf(
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f
    )

    /**
     * Puts the four points, given in pixels of a width x height area with y up, into the target
     * in the order given, as OpenGL coordinates from -1 to 1.
     */
    fun genPolyVertexBuffer(width: Int, height: Int, topLeft: PointF, topRight: PointF, bottomLeft: PointF, bottomRight: PointF, target: FloatBuffer) {
        target.clear()
        for (point in arrayOf(topLeft, topRight, bottomLeft, bottomRight)) {
            target.put(point.x * 2f / width - 1f)
            target.put(point.y * 2f / height - 1f)
        }
        target.position(0)
    }
}
