/*
 * Draws offscreen with OpenGL ES 2 and reads the result back as a Bitmap. The constructor makes
 * the display, context and pbuffer current on the constructing thread, so setRenderer, bitmap and
 * destroy belong on that thread, in that order. setRenderer replays the create and size callbacks
 * with the buffer's size, and each bitmap read runs one onDrawFrame first.
 */
package com.mitaro.beyondscreenshot.glsl

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.opengl.GLSurfaceView

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An offscreen EGL pbuffer of width x height: the renderer set on it draws there on the
 * calling thread, and bitmap reads the drawn frame back.
 */
class PixelBuffer(private val width: Int, private val height: Int) {

    private val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val eglContext: android.opengl.EGLContext
    private val eglSurface: android.opengl.EGLSurface
    private var renderer: GLSurfaceView.Renderer? = null

    init {
        val version = IntArray(2)
        // version gets the EGL major version at index 0 and the minor at index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)

        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        // 8 bits a channel with alpha, matching the ARGB_8888 bitmap the pixels are copied into.
        val configAttributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        // Only the first matching config is asked for and used.
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0)

        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
            intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    fun setRenderer(renderer: GLSurfaceView.Renderer) {
        this.renderer = renderer
        // Passes null for the GL10 and EGLConfig arguments, so the renderer must not rely on them.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, width, height)
    }

    /**
     * Draws one frame and returns it the right way up.
     */
    val bitmap: Bitmap?
        get() {
            // Null until setRenderer has been called.
            val renderer = renderer ?: return null
            renderer.onDrawFrame(null)

            // glReadPixels needs a direct buffer of 4 bytes a pixel; e.g. 2000x1180 takes
            // 9,440,000 bytes.
            val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
            val upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // ARGB_8888 keeps its bytes in R, G, B, A order, as glReadPixels writes them, so they
            // copy unchanged.
            upsideDown.copyPixelsFromBuffer(pixels)

            // OpenGL rows start at the bottom
            val flip = Matrix()
            flip.preScale(1f, -1f)
            val result = Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false)
            upsideDown.recycle()
            return result
        }

    fun destroy() {
        // Unbinds first so the context and surface are no longer current when destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
    }
}
