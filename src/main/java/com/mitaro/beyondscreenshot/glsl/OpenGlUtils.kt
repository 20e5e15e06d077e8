/*
 * Uploads a bitmap into a GL texture with linear filtering and edge clamping. A new texture name
 * is generated only when none is passed in, and the bitmap can be recycled after the upload.
 */
package com.mitaro.beyondscreenshot.glsl

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

object OpenGlUtils {
    const val NO_TEXTURE = -1

    /**
     * Uploads the bitmap to a new texture (usedTexId is NO_TEXTURE) or into the given one.
     *
     * @return the texture id
     */
    fun loadTexture(bitmap: Bitmap, usedTexId: Int, recycle: Boolean): Int {
        val textures = intArrayOf(usedTexId)
        // Given an existing id, that same texture is filled again, so repeated uploads reuse one
        // name; the texture is left bound on return.
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

        if (recycle) {
            bitmap.recycle()
        }
        return textures[0]
    }
}
