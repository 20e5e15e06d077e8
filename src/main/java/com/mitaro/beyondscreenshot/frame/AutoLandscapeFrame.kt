/*
 * Builds a landscape frame whose size follows a screenshot's aspect ratio, and draws it with
 * OpenGL. Setting imageRatio computes a frame canvas size, a rectangle for the screenshot and
 * rectangles for three frame strips, then writes each into its own vertex buffer. activate loads
 * the three strip textures from assets and deactivate deletes them, so draw needs activate to have
 * run first. draw renders the screenshot and then the three strips, all with the caller's
 * texture-coordinate buffer.
 */
package com.mitaro.beyondscreenshot.frame

import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES20

import androidx.core.view.ViewCompat

import com.mitaro.beyondscreenshot.glsl.GLSLProgramNormal
import com.mitaro.beyondscreenshot.glsl.OpenGlUtils
import com.mitaro.beyondscreenshot.glsl.TextureUtils
import com.mitaro.beyondscreenshot.glsl.VertexUtils
import com.mitaro.beyondscreenshot.utils.BitmapUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class AutoLandscapeFrame(imageRatio: Float) : BaseFrame() {
    /**
     * Each instance, including one made by cloneFrame, gets a fresh generated id.
     */
    override var id: Int = ViewCompat.generateViewId()
    /**
     * The initializer stores 1.0 without running the setter; every later assignment, including the
     * one in init, rebuilds all areas and vertex buffers.
     */
    var imageRatio = 1.0f
        set(value) {
            field = value
            recalculateAreasFromImageRatio()
        }

    private var frameLeftPath = "frame/landscape/auto/frame_top.png"
    private var frameCenterPath = "frame/landscape/auto/frame_middle.png"
    private var frameRightPath = "frame/landscape/auto/frame_bottom.png"
    override var name = "Auto"
    override var iconPath = "frame/landscape/auto/icon.png"
    override var iconSelectedPath = "frame/landscape/auto/icon_selected.png"
    override var iconUnselectedPath = "frame/landscape/auto/icon_unselected.png"

    /**
     * Holds the three strip texture names in drawing order; slot 0 equal to NO_TEXTURE is taken to
     * mean none are loaded.
     */
    private val textureIds = IntArray(3)
    private val backgroundRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Each buffer holds as many floats as VertexUtils.CUBE, at four bytes per float, in native
     * order as OpenGL expects.
     */
    private val screenRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val frameLeftRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val frameCenterRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val frameRightRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val targetCubeBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Rectangles in frame pixel units, filled by recalculateAreasFromImageRatio and then turned
     * into corner points.
     */
    private val screenshotAreaRect = RectF()
    private val frameLeftAreaRect = RectF()
    private val frameCenterAreaRect = RectF()
    private val frameRightAreaRect = RectF()
    private val frameLeftTopLeft = PointF(0.0f, 0.0f)
    private val frameLeftTopRight = PointF(0.0f, 0.0f)
    private val frameLeftBottomLeft = PointF(0.0f, 0.0f)
    private val frameLeftBottomRight = PointF(0.0f, 0.0f)
    private val frameCenterTopLeft = PointF(0.0f, 0.0f)
    private val frameCenterTopRight = PointF(0.0f, 0.0f)
    private val frameCenterBottomLeft = PointF(0.0f, 0.0f)
    private val frameCenterBottomRight = PointF(0.0f, 0.0f)
    private val frameRightTopLeft = PointF(0.0f, 0.0f)
    private val frameRightTopRight = PointF(0.0f, 0.0f)
    private val frameRightBottomLeft = PointF(0.0f, 0.0f)
    private val frameRightBottomRight = PointF(0.0f, 0.0f)

    /**
     * The buffers are seeded with CUBE before imageRatio is assigned, because that assignment
     * immediately overwrites them through recalculateAreasFromImageRatio.
     */
    init {
        screenRectBuffer.put(VertexUtils.CUBE).position(0)
        frameLeftRectBuffer.put(VertexUtils.CUBE).position(0)
        frameCenterRectBuffer.put(VertexUtils.CUBE).position(0)
        frameRightRectBuffer.put(VertexUtils.CUBE).position(0)
        targetCubeBuffer.put(VertexUtils.CUBE).position(0)
        TextureUtils.setNoTexture(textureIds)
        this.imageRatio = imageRatio
    }

    /**
     * Runs the base activation and then loads fresh strip textures, which needs a current OpenGL
     * context on the calling thread.
     */
    override fun activate() {
        super.activate()
        reloadExtra()
    }

    /**
     * Deletes the textures only if slot 0 is set, then marks all slots empty, so calling it twice
     * is harmless.
     */
    override fun deactivate() {
        super.deactivate()
        if (textureIds[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            TextureUtils.setNoTexture(textureIds)
        }
    }

    /**
     * Frees any textures still held before loading, so activating again does not leak the previous
     * three.
     */
    private fun reloadExtra() {
        if (textureIds[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            TextureUtils.setNoTexture(textureIds)
        }
        // A bitmap that fails to load throws at the !! before its texture slot is written.
        var bitmap = BitmapUtils.instance.loadBitmapFromAssets(frameLeftPath)
        textureIds[0] = OpenGlUtils.loadTexture(bitmap!!, OpenGlUtils.NO_TEXTURE, true)
        bitmap = BitmapUtils.instance.loadBitmapFromAssets(frameCenterPath)
        textureIds[1] = OpenGlUtils.loadTexture(bitmap!!, OpenGlUtils.NO_TEXTURE, true)
        bitmap = BitmapUtils.instance.loadBitmapFromAssets(frameRightPath)
        textureIds[2] = OpenGlUtils.loadTexture(bitmap!!, OpenGlUtils.NO_TEXTURE, true)
    }

    /**
     * Draws nothing when glslProgramNormal is null. The screenshot goes first and the strips
     * follow in left, center, right order, each using the geometry last built by
     * recalculateAreasFromImageRatio.
     */
    override fun draw(
        glslProgramNormal: GLSLProgramNormal?,
        screenshotTextureId: Int,
        frameCubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer) {
        glslProgramNormal?.switchTo()
        glslProgramNormal?.draw(
            screenshotTextureId,
            screenRectBuffer,
            textureBuffer)
        glslProgramNormal?.draw(
            textureIds[0],
            frameLeftRectBuffer,
            textureBuffer)
        glslProgramNormal?.draw(
            textureIds[1],
            frameCenterRectBuffer,
            textureBuffer)
        glslProgramNormal?.draw(
            textureIds[2],
            frameRightRectBuffer,
            textureBuffer)
    }

    /**
     * Picks one of two layouts around the ratio 1290/690 (about 1.87), then converts the chosen
     * rectangles into corner points and vertex buffers.
     */
    private fun recalculateAreasFromImageRatio() {
        // Up to this ratio the frame grows wider at a fixed height of 1000; above it the width
        // stays at 1600 and the strips shrink vertically instead.
        if(imageRatio <= 1290.0f/690.0f) {
            //-- Frame width got difference
            val topLeftRightFrameDiff: Int = (690*imageRatio).toInt() - 690
            // For ratio 1.5, 690 × 1.5 = 1035, so diff is 345 and the frame is 1345 × 1000.
            frameWidth = topLeftRightFrameDiff + 1000
            frameHeight = 1000

            //-- Screen
            screenshotAreaRect.left = 152.0f
            // The screen spans 152 to diff + 842, a width of 690 + diff, about 690 × ratio: 1035
            // wide by 690 high for ratio 1.5.
            screenshotAreaRect.right = topLeftRightFrameDiff + 842.0f
            screenshotAreaRect.top = 152.0f
            screenshotAreaRect.bottom = 842.0f
            //-- Left
            frameLeftAreaRect.left = 0.0f
            frameLeftAreaRect.right = 640.0f
            frameLeftAreaRect.top = 0.0f
            frameLeftAreaRect.bottom = frameHeight.toFloat()
            //-- Center
            frameCenterAreaRect.left = 640.0f
            // Only the center strip stretches, from 640 to diff + 760; at ratio 1.5 it reaches
            // 1105, leaving the right strip 240 wide up to 1345.
            frameCenterAreaRect.right = topLeftRightFrameDiff + 760.0f
            frameCenterAreaRect.top = 0.0f
            frameCenterAreaRect.bottom = frameHeight.toFloat()
            //-- Right
            frameRightAreaRect.left = frameCenterAreaRect.right
            frameRightAreaRect.right = frameWidth.toFloat()
            frameRightAreaRect.top = 0.0f
            frameRightAreaRect.bottom = frameHeight.toFloat()
        }
        else {
            //-- Frame height got difference
            val topBottomFrameDiff: Int = 690 - (1290/imageRatio).toInt()
            // For ratio 2.0, 1290 / 2 = 645, so diff is 45, the integer half is 22, the border
            // height is 45 / 690 × 1000 / 2 ≈ 32.6 and topFrameRatio ≈ 0.935.
            val topBottomHalfFrameDiff: Int = topBottomFrameDiff/2
            val topBottomBorderHeight: Float = topBottomFrameDiff/690.0f * 1000.0f / 2.0f
            // Share of the frame height left after removing the top and bottom borders
            val topFrameRatio: Float = (1000.0f - 2.0f * topBottomBorderHeight) / 1000.0f
            // At the threshold the first layout also gives a width of about 1600, so the two
            // layouts roughly meet there.
            frameWidth = 1600
            frameHeight = 1000

            val screenTopLeftMarginBase: Float = 152.0f
            val screenBottomRightMarginBase: Float = 158.0f

            //-- Screen
            screenshotAreaRect.left = topFrameRatio * screenTopLeftMarginBase
            // At ratio 2.0 the screen runs from about 142.1 to 1452.3 across, with top 174 and
            // bottom 820, so it is about 1310 × 646.
            screenshotAreaRect.right = screenBottomRightMarginBase * (1.0f - topFrameRatio) + 1442.0f
            screenshotAreaRect.top = screenTopLeftMarginBase + topBottomHalfFrameDiff
            screenshotAreaRect.bottom = 842.0f - topBottomHalfFrameDiff
            //-- Left
            frameLeftAreaRect.left = 0.0f
            // frameWidth × 640 / 1600 reduces to 640 × topFrameRatio, so the left strip narrows by
            // the same factor its height shrinks: about 598.3 at ratio 2.0.
            frameLeftAreaRect.right = frameWidth * 640.0f / 1600.0f * topFrameRatio
            frameLeftAreaRect.top = topBottomBorderHeight
            frameLeftAreaRect.bottom = frameHeight - topBottomBorderHeight
            //-- Center
            frameCenterAreaRect.left = frameWidth * 640.0f / 1600.0f * topFrameRatio
            // The right strip is 240 × topFrameRatio wide, so at ratio 2.0 the center strip ends
            // near 1375.7 and the right strip fills from there to 1600.
            val centerRightEdge: Float = 1600.0f - topFrameRatio * 240.0f
            frameCenterAreaRect.right = frameWidth * centerRightEdge / 1600.0f
            frameCenterAreaRect.top = topBottomBorderHeight
            frameCenterAreaRect.bottom = frameHeight - topBottomBorderHeight
            //-- Right
            frameRightAreaRect.left = frameWidth * centerRightEdge / 1600.0f
            frameRightAreaRect.right = frameWidth.toFloat()
            frameRightAreaRect.top = topBottomBorderHeight
            frameRightAreaRect.bottom = frameHeight - topBottomBorderHeight
        }

        // Screenshot area with/without offset
        setupScreenshotArea(
            frameWidth,
            frameHeight,
            screenshotAreaRect.left,

            screenshotAreaRect.top,
            screenshotAreaRect.right,

            screenshotAreaRect.top,
            screenshotAreaRect.left,

            screenshotAreaRect.bottom,
            screenshotAreaRect.right,
            screenshotAreaRect.bottom)

        // Frame parts to OpenGL vertex
        calculateArea(
            frameWidth,
            frameHeight,
            frameLeftAreaRect.left,
            frameLeftAreaRect.top,

            frameLeftAreaRect.right,
            frameLeftAreaRect.top,

            frameLeftAreaRect.left,
            frameLeftAreaRect.bottom,
            frameLeftAreaRect.right,
            frameLeftAreaRect.bottom,

            frameLeftTopLeft,
            frameLeftTopRight,
            frameLeftBottomLeft,
            frameLeftBottomRight)
        // Corners are passed as top-left, top-right, bottom-left, bottom-right, the same order as
        // the four points passed last, which the vertex-buffer step below reads.
        calculateArea(
            frameWidth,
            frameHeight,
            frameCenterAreaRect.left,
            frameCenterAreaRect.top,

            frameCenterAreaRect.right,
            frameCenterAreaRect.top,

            frameCenterAreaRect.left,
            frameCenterAreaRect.bottom,
            frameCenterAreaRect.right,
            frameCenterAreaRect.bottom,

            frameCenterTopLeft,
            frameCenterTopRight,
            frameCenterBottomLeft,
            frameCenterBottomRight)
        calculateArea(
            frameWidth,
            frameHeight,
            frameRightAreaRect.left,
            frameRightAreaRect.top,

            frameRightAreaRect.right,
            frameRightAreaRect.top,

            frameRightAreaRect.left,
            frameRightAreaRect.bottom,
            frameRightAreaRect.right,
            frameRightAreaRect.bottom,

            frameRightTopLeft,
            frameRightTopRight,
            frameRightBottomLeft,
            frameRightBottomRight)

        // Target frame/screenshot
        VertexUtils.genPolyVertexBuffer(
            frameWidth,
            frameHeight,
            screenShotTopLeft,
            screenShotTopRight,
            screenShotBottomLeft,
            screenShotBottomRight,
            screenRectBuffer)
        // Frame parts
        VertexUtils.genPolyVertexBuffer(
            frameWidth,
            frameHeight,
            frameLeftTopLeft,
            frameLeftTopRight,
            frameLeftBottomLeft,
            frameLeftBottomRight,
            frameLeftRectBuffer)
        // The screenShot corner points come from the setupScreenshotArea call above, so that call
        // must stay ahead of the screen buffer build. Every buffer is built against the same
        // frameWidth and frameHeight.
        VertexUtils.genPolyVertexBuffer(
            frameWidth,
            frameHeight,
            frameCenterTopLeft,
            frameCenterTopRight,
            frameCenterBottomLeft,
            frameCenterBottomRight,
            frameCenterRectBuffer)
        VertexUtils.genPolyVertexBuffer(
            frameWidth,
            frameHeight,
            frameRightTopLeft,
            frameRightTopRight,
            frameRightBottomLeft,
            frameRightBottomRight,
            frameRightRectBuffer)
    }

    /**
     * The copy gets only the ratio; its textures stay empty until its own activate runs.
     */
    override fun cloneFrame(): BaseFrame = AutoLandscapeFrame(imageRatio)
}
