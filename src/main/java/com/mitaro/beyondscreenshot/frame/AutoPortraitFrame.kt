/*
 * Draws a screenshot inside a portrait device frame built from three asset images (top, middle and
 * bottom slices), with a layout that adapts to the screenshot's ratio. setImageRatio recomputes
 * the screenshot and slice rectangles in a 1000-wide pixel space and converts them to y-flipped
 * corners through BaseFrame.calculateArea. It then writes vertex buffers with
 * VertexUtils.genPolyVertexBuffer. activate loads the three slice textures, deactivate deletes
 * them, and draw renders the screenshot first and then the three slices. The GLES20 calls act on
 * the GL context that is current on the calling thread.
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

class AutoPortraitFrame(
    imageRatio: Float
) : BaseFrame() {

    /**
     * Each instance gets a new id from ViewCompat.generateViewId, so a clone made by cloneFrame
     * has a different id from its source.
     */
    override var id: Int = ViewCompat.generateViewId()

    /**
     * Changed only through setImageRatio, so the areas and vertex buffers are recomputed with
     * every change; the init block replaces this 1f with the constructor argument.
     */
    private var _imageRatio: Float = 1f

    private var frameTopPath = "frame/portrait/auto/frame_top.png"
    private var frameMiddlePath = "frame/portrait/auto/frame_middle.png"
    private var frameBottomPath = "frame/portrait/auto/frame_bottom.png"

    override var name = "Auto"
    override var iconPath: String = "frame/portrait/auto/icon.png"
    override var iconSelectedPath: String = "frame/portrait/auto/icon_selected.png"
    override var iconUnselectedPath: String = "frame/portrait/auto/icon_unselected.png"

    /**
     * Texture names for the top, middle and bottom slices, in that order. Index 0 serves as the
     * loaded/unloaded marker because reloadExtra fills all three together and deactivate clears
     * all three.
     */
    private val textureIds = IntArray(3)

    /**
     * Rectangles in frame pixels with y growing downward; calculateArea turns each one into the
     * matching group of corner fields below.
     */
    private var screenshotAreaRect = RectF()
    private var frameTopAreaRect = RectF()
    private var frameMiddleAreaRect = RectF()
    private var frameBottomAreaRect = RectF()

    /**
     * Corner results from calculateArea, already flipped to y-up; each group of four feeds one
     * genPolyVertexBuffer call.
     */
    private var frameTopTopLeft = PointF(0f, 0f)
    private var frameTopTopRight = PointF(0f, 0f)
    private var frameTopBottomLeft = PointF(0f, 0f)
    private var frameTopBottomRight = PointF(0f, 0f)

    private var frameMiddleTopLeft = PointF(0f, 0f)
    private var frameMiddleTopRight = PointF(0f, 0f)
    private var frameMiddleBottomLeft = PointF(0f, 0f)
    private var frameMiddleBottomRight = PointF(0f, 0f)

    private var frameBottomTopLeft = PointF(0f, 0f)
    private var frameBottomTopRight = PointF(0f, 0f)
    private var frameBottomBottomLeft = PointF(0f, 0f)
    private var frameBottomBottomRight = PointF(0f, 0f)

    private val backgroundRectBuffer: FloatBuffer
    private val screenRectBuffer: FloatBuffer
    private val frameTopRectBuffer: FloatBuffer
    private val frameMiddleRectBuffer: FloatBuffer
    private val frameBottomRectBuffer: FloatBuffer
    private val targetCubeBuffer: FloatBuffer

    init {
        // Each buffer holds VertexUtils.CUBE.size floats at 4 bytes each, in native byte order as
        // direct buffers handed to OpenGL require. The buffers below start as a copy of CUBE with
        // position reset to 0 for reading.
        backgroundRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()

        screenRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        screenRectBuffer.put(VertexUtils.CUBE).position(0)

        frameTopRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        frameTopRectBuffer.put(VertexUtils.CUBE).position(0)

        frameMiddleRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        frameMiddleRectBuffer.put(VertexUtils.CUBE).position(0)

        frameBottomRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        frameBottomRectBuffer.put(VertexUtils.CUBE).position(0)

        targetCubeBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        targetCubeBuffer.put(VertexUtils.CUBE).position(0)

        // Marks all three slots as unloaded, so the first reloadExtra or deactivate skips
        // glDeleteTextures.
        TextureUtils.setNoTexture(textureIds)

        // Must run after the buffers above exist, since recalculateAreasFromImageRatio writes into
        // them.
        setImageRatio(imageRatio)
    }

    fun getImageRatio() : Float {
        return _imageRatio
    }

    fun setImageRatio(imageRatioValue: Float) {
        _imageRatio = imageRatioValue
        recalculateAreasFromImageRatio()
    }

    /**
     * Slice textures are loaded only here, so a draw before activate passes the unloaded ids set
     * in init.
     */
    override fun activate() {
        super.activate()
        reloadExtra()
    }

    override fun deactivate() {
        super.deactivate()

        // Deletes all three textures and resets the ids, so a later activate or a second
        // deactivate does not delete stale names.
        if (textureIds[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            TextureUtils.setNoTexture(textureIds)
        }
    }

    private fun reloadExtra() {
        // Frees textures from a previous activation before loading new ones, so repeated activate
        // calls do not leak texture names.
        if (textureIds[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            TextureUtils.setNoTexture(textureIds)
        }

        val frameTopBitmap =
            BitmapUtils.instance.loadBitmapFromAssets(frameTopPath)
        // The !! throws NullPointerException if an asset fails to load, and the remaining slots
        // then stay unloaded.
        textureIds[0] = OpenGlUtils.loadTexture(frameTopBitmap!!, OpenGlUtils.NO_TEXTURE, true)
        val frameMiddleBitmap =
            BitmapUtils.instance.loadBitmapFromAssets(frameMiddlePath)
        textureIds[1] = OpenGlUtils.loadTexture(frameMiddleBitmap!!, OpenGlUtils.NO_TEXTURE, true)
        val frameBottomBitmap =
            BitmapUtils.instance.loadBitmapFromAssets(frameBottomPath)
        textureIds[2] = OpenGlUtils.loadTexture(frameBottomBitmap!!, OpenGlUtils.NO_TEXTURE, true)
    }

    override fun draw(glslProgramNormal: GLSLProgramNormal?, screenshotTextureId: Int, frameCubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        // The screenshot is drawn first and the slices afterwards, so the frame art lands over the
        // screenshot where the quads overlap. All four quads share textureBuffer, so each samples
        // its texture with the same coordinates.
        glslProgramNormal?.switchTo()

        glslProgramNormal?.draw(screenshotTextureId, screenRectBuffer, textureBuffer)

        glslProgramNormal?.draw(textureIds[0], frameTopRectBuffer, textureBuffer)
        glslProgramNormal?.draw(textureIds[1], frameMiddleRectBuffer, textureBuffer)
        glslProgramNormal?.draw(textureIds[2], frameBottomRectBuffer, textureBuffer)
    }


    /**
     * Copies only the ratio: the clone gets a new id, is not activated and loads its own textures
     * when activated.
     */
    override fun cloneFrame(): BaseFrame {
        return AutoPortraitFrame(getImageRatio())
    }


    /**
     * Lays out a 1000-wide frame whose screenshot hole is 690 wide at base size. At the threshold
     * 230/430, stretching the hole downward gives a height of about 690/ratio = 1290 and a total
     * frame height of 1600. Ratios below it keep height 1600 and narrow the hole and the frame
     * sideways instead.
     */
    private fun recalculateAreasFromImageRatio() {
        // if imageRatio >= 0.53488374
        if (getImageRatio() >= (230f / 430f)) {
            // This extra height makes the hole about 690/ratio tall. For example, ratio 0.69 gives
            // 1000 - 690 = 310, a frame height of 1310 and a 690 x 1000 hole; ratio 1 gives 0.
            val marginTopBottom = (690f / getImageRatio()).toInt() - 690

            frameWidth = 1000
            frameHeight = 1000 + marginTopBottom

            screenshotAreaRect.left = 158f
            screenshotAreaRect.right = 848f
            screenshotAreaRect.top = 152f
            screenshotAreaRect.bottom = 842f + marginTopBottom


            frameTopAreaRect.left = 0f
            frameTopAreaRect.right = frameWidth.toFloat()
            frameTopAreaRect.top = 0f
            // The top slice keeps a fixed 640 height and the bottom slice a fixed 240 (frameHeight
            // minus 760 plus margin), so only the middle slice stretches by marginTopBottom.
            frameTopAreaRect.bottom = 640f

            frameMiddleAreaRect.left = 0f
            frameMiddleAreaRect.right = frameWidth.toFloat()
            frameMiddleAreaRect.top = 640f
            frameMiddleAreaRect.bottom = 760f + marginTopBottom

            frameBottomAreaRect.left = 0f
            frameBottomAreaRect.right = frameWidth.toFloat()
            frameBottomAreaRect.top = frameMiddleAreaRect.bottom
            frameBottomAreaRect.bottom = frameHeight.toFloat()
        }
        // if imageRatio < 0.53488374
        else {
            // The hole width shrinks to about ratio*1290 while the frame height stays 1600. For
            // example, ratio 0.4 gives 690 - 516 = 174, half 87, hole x 245..761, totalAdd about
            // 126.1 and newHeightRatio about 0.748.
            val marginLeftRight = 690 - (getImageRatio() * 1290f).toInt()
            val halfMarginLeftRight = marginLeftRight / 2
            // totalAdd converts half the lost hole width from 690-wide hole units to the 1000-wide
            // frame. newHeightRatio equals the remaining frame width divided by 1000, so the top
            // and bottom slices scale by the same factor in both directions.
            val totalAdd = (marginLeftRight / 690f) * 1000f / 2f
            val newHeightRatio = (1000f - 2f * totalAdd) / 1000f

            frameWidth = 1000
            frameHeight = 1600

            screenshotAreaRect.left = 158f + halfMarginLeftRight
            screenshotAreaRect.right = 848f - halfMarginLeftRight
            screenshotAreaRect.top = 152f * newHeightRatio
            // Continuing ratio 0.4: the top is about 113.7 and the bottom about 158*0.252 + 1442 ≈
            // 1481.8.
            screenshotAreaRect.bottom = 158 * (1 - newHeightRatio) + 1442f


            frameTopAreaRect.left = totalAdd
            frameTopAreaRect.right = frameWidth - totalAdd
            frameTopAreaRect.top = 0f
            // Continuing ratio 0.4: the slices span x 126.1..873.9, with the top slice at y
            // 0..478.6, the middle at 478.6..1420.5 and the bottom at 1420.5..1600. With
            // newHeightRatio 1 the split points become 640 and 1360, matching the first branch at
            // margin 600.
            frameTopAreaRect.bottom = (frameHeight * 640f / 1600f) * newHeightRatio

            frameMiddleAreaRect.left = totalAdd
            frameMiddleAreaRect.right = frameWidth - totalAdd
            frameMiddleAreaRect.top = (frameHeight * 640f / 1600f) * newHeightRatio
            frameMiddleAreaRect.bottom = frameHeight * (1600 - newHeightRatio * 240) / 1600f


            frameBottomAreaRect.left = totalAdd
            frameBottomAreaRect.right = frameWidth - totalAdd
            frameBottomAreaRect.top = frameHeight * (1600 - newHeightRatio * 240) / 1600f
            frameBottomAreaRect.bottom = frameHeight.toFloat()
        }


        // This call also stores frameWidth and frameHeight again and fills the screenShot corner
        // fields used below. The rectangle corners go in as top-left, top-right, bottom-left,
        // bottom-right.
        setupScreenshotArea(
            frameWidth, frameHeight,
            screenshotAreaRect.left,
            screenshotAreaRect.top,
            screenshotAreaRect.right,
            screenshotAreaRect.top,
            screenshotAreaRect.left,
            screenshotAreaRect.bottom,
            screenshotAreaRect.right,
            screenshotAreaRect.bottom
        )

        calculateArea(frameWidth, frameHeight,
            frameTopAreaRect.left,
            frameTopAreaRect.top,
            frameTopAreaRect.right,
            frameTopAreaRect.top,
            frameTopAreaRect.left,
            frameTopAreaRect.bottom,
            frameTopAreaRect.right,
            frameTopAreaRect.bottom,
            frameTopTopLeft,
            frameTopTopRight,
            frameTopBottomLeft,
            frameTopBottomRight)
        calculateArea(frameWidth, frameHeight,
            frameMiddleAreaRect.left,
            frameMiddleAreaRect.top,
            frameMiddleAreaRect.right,
            frameMiddleAreaRect.top,
            frameMiddleAreaRect.left,
            frameMiddleAreaRect.bottom,
            frameMiddleAreaRect.right,
            frameMiddleAreaRect.bottom,
            frameMiddleTopLeft,
            frameMiddleTopRight,
            frameMiddleBottomLeft,
            frameMiddleBottomRight)
        calculateArea(frameWidth, frameHeight,
            frameBottomAreaRect.left,
            frameBottomAreaRect.top,
            frameBottomAreaRect.right,
            frameBottomAreaRect.top,
            frameBottomAreaRect.left,
            frameBottomAreaRect.bottom,
            frameBottomAreaRect.right,
            frameBottomAreaRect.bottom,
            frameBottomTopLeft,
            frameBottomTopRight,
            frameBottomBottomLeft,
            frameBottomBottomRight)


        // Rebuilds the vertex buffers that draw reads from the corners computed above, so every
        // calculateArea call must come before these calls.
        VertexUtils.genPolyVertexBuffer(frameWidth, frameHeight, screenShotTopLeft, screenShotTopRight, screenShotBottomLeft, screenShotBottomRight, screenRectBuffer)

        VertexUtils.genPolyVertexBuffer(frameWidth, frameHeight, frameTopTopLeft, frameTopTopRight, frameTopBottomLeft, frameTopBottomRight, frameTopRectBuffer)

        VertexUtils.genPolyVertexBuffer(frameWidth, frameHeight, frameMiddleTopLeft, frameMiddleTopRight, frameMiddleBottomLeft, frameMiddleBottomRight, frameMiddleRectBuffer)

        VertexUtils.genPolyVertexBuffer(frameWidth, frameHeight, frameBottomTopLeft, frameBottomTopRight, frameBottomBottomLeft, frameBottomBottomRight, frameBottomRectBuffer)
    }
}
