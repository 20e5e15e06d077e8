/*
 * Describes a device frame that is drawn around a screenshot with OpenGL ES 2.0. Construction can
 * read an asset folder's metadata.json through Gson to replace the default frame image, name, icon
 * paths and screenshot corners. activate uploads the frame PNG as a texture and builds the
 * screenshot quad, and deactivate frees that texture. draw needs both of these, so activate must
 * run on the GL thread before any draw.
 */
package com.mitaro.beyondscreenshot.frame

import android.opengl.GLES20

import androidx.core.view.ViewCompat

import com.google.gson.Gson
import com.mitaro.beyondscreenshot.datamodel.FrameDataDao
import com.mitaro.beyondscreenshot.glsl.GLSLProgramNormal
import com.mitaro.beyondscreenshot.glsl.OpenGlUtils
import com.mitaro.beyondscreenshot.glsl.TextureUtils
import com.mitaro.beyondscreenshot.glsl.VertexUtils
import com.mitaro.beyondscreenshot.manager.Contextor
import com.mitaro.beyondscreenshot.utils.BitmapUtils

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class BasicFrame(private val assetPath: String?) : BaseFrame() {

    override var id: Int = ViewCompat.generateViewId()

    private var framePath = "frame/landscape/generic_9_16/frame.png"

    override var name = "16:9"
    override var iconPath = "frame/landscape/generic_9_16/icon.png"
    override var iconSelectedPath = "frame/landscape/generic_9_16/icon_selected.png"
    override var iconUnselectedPath = "frame/landscape/generic_9_16/icon_unselected.png"

    private val textureIds = IntArray(1)
    private val backgroundRectBuffer: FloatBuffer
    private val screenRectBuffer: FloatBuffer
    private val targetCubeBuffer: FloatBuffer
    private var frameMetadata: FrameDataDao? = null

    init {

        // Each float takes 4 bytes, and native byte order is needed for direct buffers that GL
        // reads.
        backgroundRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        screenRectBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Rewinding to position 0 makes GL read from the first vertex. This unit cube stays in use
        // until reloadExtra overwrites it.
        screenRectBuffer.put(VertexUtils.CUBE).position(0)

        targetCubeBuffer = ByteBuffer.allocateDirect(VertexUtils.CUBE.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        targetCubeBuffer.put(VertexUtils.CUBE).position(0)

        // Marks the slot as empty so that deactivate and reloadExtra do not delete a texture that
        // was never created.
        TextureUtils.setNoTexture(textureIds)

        if (null != assetPath) {
            this.loadFromAsset(assetPath)
        }
    }

    private fun loadFromAsset(assetPath: String) {

        var metadataString: String
        try {
            val context = Contextor.getInstance().context
            metadataString = context.assets.open("$assetPath/metadata.json").bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // A missing or unreadable metadata file becomes an empty string. Gson parses that as
            // null, so the defaults above are kept.
            metadataString = ""
        }

        frameMetadata = Gson().fromJson(metadataString, FrameDataDao::class.java)

        if (null == frameMetadata) {
            return
        }

        //load frame
        framePath = assetPath + "/" + frameMetadata!!.frame

        //load name, icons
        val iconData = frameMetadata!!.icon!!

        this.name = iconData.title!!
        this.iconPath = assetPath + "/" + iconData.normal!!
        this.iconSelectedPath = assetPath + "/" + iconData.selected!!
        this.iconUnselectedPath = assetPath + "/" + iconData.unselected!!

        //load frame size
        val frameWidth = frameMetadata!!.width
        val frameHeight = frameMetadata!!.height

        //calculate vertices
        val area = frameMetadata!!.screenshot_area!!
        val topLeftX = area.top_left.x
        val topLeftY = area.top_left.y
        val topRightX = area.top_right.x
        val topRightY = area.top_right.y
        val bottomLeftX = area.bottom_left.x
        val bottomLeftY = area.bottom_left.y
        val bottomRightX = area.bottom_right.x
        val bottomRightY = area.bottom_right.y

        // The frame size and the four corners are stored by the base class, and reloadExtra reads
        // them back from there.
        this.setupScreenshotArea(frameWidth, frameHeight, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY)
    }

    override fun activate() {
        super.activate()
        this.reloadExtra()
    }

    override fun deactivate() {
        super.deactivate()
        // The id is reset after deletion, so a second deactivate call does nothing.
        if (textureIds[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            TextureUtils.setNoTexture(textureIds)
        }
    }

    private fun reloadExtra() {
        // Deleting the previous texture first keeps repeated activate calls from leaking GPU
        // textures.
        if (textureIds[0] != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            TextureUtils.setNoTexture(textureIds)
        }

        val framePngBitmap = BitmapUtils.instance.loadBitmapFromAssets(framePath)
        textureIds[0] = OpenGlUtils.loadTexture(framePngBitmap!!, OpenGlUtils.NO_TEXTURE, true)

        // Overwrites the unit cube in screenRectBuffer with a quad built from the screenshot
        // corners inside the frame.
        VertexUtils.genPolyVertexBuffer(this.frameWidth, frameHeight, screenShotTopLeft, screenShotTopRight, screenShotBottomLeft, screenShotBottomRight, screenRectBuffer)
    }

    override fun draw(glslProgramNormal: GLSLProgramNormal?, screenshotTextureId: Int, frameCubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {

        glslProgramNormal?.switchTo()

        // The screenshot is drawn first and the frame second, so the frame image lands on top.
        // Both draws use the same texture coordinates.
        glslProgramNormal?.draw(screenshotTextureId, screenRectBuffer, textureBuffer)
        glslProgramNormal?.draw(textureIds[0], frameCubeBuffer, textureBuffer)
    }

    override fun cloneFrame(): BaseFrame {
        // The copy is rebuilt from the asset path and shares no texture, so it needs its own
        // activate call.
        return BasicFrame(assetPath)
    }

}
