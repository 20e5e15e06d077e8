/*
 * Renders the selected frame over a full-viewport quad. Other threads queue their GL work with
 * runOnDraw, and onDrawFrame runs that queue before drawing, so a queued upload or frame switch
 * shows in the same frame that runs it. frames and selectedFrame are volatile so that the GL
 * thread sees writes made from other threads.
 */
package com.mitaro.beyondscreenshot.renderer

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView

import com.mitaro.beyondscreenshot.frame.BaseFrame
import com.mitaro.beyondscreenshot.glsl.GLSLProgramNormal
import com.mitaro.beyondscreenshot.glsl.OpenGlUtils
import com.mitaro.beyondscreenshot.glsl.VertexUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.LinkedList

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws the screenshot inside the selected frame. Tasks given to runOnDraw run on the GL thread
 * at the start of the next frame.
 */
class PreviewRenderer(private val context: Context) : GLSurfaceView.Renderer {

    @Volatile
    var frames: List<BaseFrame> = emptyList()

    @Volatile
    var selectedFrame: BaseFrame? = null
        private set

    private var glslProgramNormal: GLSLProgramNormal? = null
    private var imageTextureId = OpenGlUtils.NO_TEXTURE
    private val runOnDraw = LinkedList<Runnable>()

    /**
     * These are direct buffers in native byte order, each holding eight floats (32 bytes) for GL
     * to read.
     */
    private val cubeBuffer: FloatBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val textureBuffer: FloatBuffer = ByteBuffer.allocateDirect(TEXTURE_NO_ROTATION.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    init {
        cubeBuffer.put(VertexUtils.CUBE).position(0)
        textureBuffer.put(TEXTURE_NO_ROTATION).position(0)
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        glslProgramNormal = GLSLProgramNormal()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        while (true) {
            // Each task is taken under the lock but run outside it, and the loop goes on until the
            // queue is empty, so a task queued by another task still runs in this frame.
            val task = synchronized(runOnDraw) { runOnDraw.poll() } ?: break
            task.run()
        }
        selectedFrame?.draw(glslProgramNormal, imageTextureId, cubeBuffer, textureBuffer)
    }

    fun runOnDraw(task: () -> Unit) {
        synchronized(runOnDraw) {
            runOnDraw.add(Runnable(task))
        }
    }

    fun selectFrameById(id: Int) {
        // If no frame has the id, the selection stays unchanged.
        frames.firstOrNull { it.id == id }?.let { selectedFrame = it }
    }

    /**
     * Selects a frame that need not be one of frames, and activates it on the GL thread.
     */
    fun forceSetSelectedFrame(frame: BaseFrame) {
        // The previous frame is captured now, so the queued task deactivates the frame this call
        // replaced even if the selection changes again before the next frame.
        val oldFrame = selectedFrame
        selectedFrame = frame
        runOnDraw {
            oldFrame?.deactivate()
            frame.activate()
        }
    }

    fun setImageBitmap(bitmap: Bitmap) {
        runOnDraw {
            // Reuses the current texture id when there is one, and leaves the caller's bitmap
            // unrecycled.
            imageTextureId = OpenGlUtils.loadTexture(bitmap, imageTextureId, false)
        }
    }

    fun deleteImage() {
        runOnDraw {
            GLES20.glDeleteTextures(1, intArrayOf(imageTextureId), 0)
            imageTextureId = OpenGlUtils.NO_TEXTURE
        }
    }

    fun destroy() {
        synchronized(runOnDraw) {
            // Once the queue is cleared, pending uploads, deletes and frame switches never run.
            runOnDraw.clear()
        }
        frames = emptyList()
        selectedFrame = null
    }

    /**
     * The coordinates pair with CUBE vertex by vertex: the bottom-left vertex gets t = 1, the
     * bitmap's last row, so the image appears upright.
     */
    companion object {
        // Bitmap rows start at the top, at texture t = 0
        private val TEXTURE_NO_ROTATION = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
    }
}
