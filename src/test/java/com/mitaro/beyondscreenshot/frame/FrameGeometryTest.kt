/*
 * Checks each frame type's size and vertex buffers against pixel rectangles worked out by hand.
 * buffer reads a private FloatBuffer field by reflection. quad turns a pixel rectangle into the
 * same four-vertex strip in OpenGL coordinates, so the two arrays can be compared within 1e-4.
 */
package com.mitaro.beyondscreenshot.frame

import com.mitaro.beyondscreenshot.glsl.VertexUtils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.nio.FloatBuffer

@RunWith(RobolectricTestRunner::class)
class FrameGeometryTest {

    private fun buffer(frame: BaseFrame, name: String): FloatArray {
        // getDeclaredField searches only the frame's own runtime class, so each name passed in
        // must be declared there, not inherited.
        val field = frame.javaClass.getDeclaredField(name)
        field.isAccessible = true
        val buffer = field.get(frame) as FloatBuffer
        // Reads by absolute index, so the buffer's position is left unchanged; eight floats make
        // four x, y vertices.
        return FloatArray(8) { buffer.get(it) }
    }

    /**
     * The strip that covers the pixel rectangle of a frame (y down), in OpenGL coordinates:
     * bottom left, bottom right, top left, top right.
     */
    private fun quad(frame: BaseFrame, left: Float, top: Float, right: Float, bottom: Float): FloatArray {
        // Maps 0..frameWidth onto -1..1; for example, pixel 500 of 1000 gives 0.
        val x = { px: Float -> px * 2f / frame.frameWidth - 1f }
        // Pixel y grows downward and OpenGL y grows upward, so py 0 gives 1 and py equal to
        // frameHeight gives -1.
        val y = { py: Float -> (frame.frameHeight - py) * 2f / frame.frameHeight - 1f }
        return floatArrayOf(x(left), y(bottom), x(right), y(bottom), x(left), y(top), x(right), y(top))
    }

    private fun assertSize(frame: BaseFrame, width: Int, height: Int) {
        assertEquals(width, frame.frameWidth)
        assertEquals(height, frame.frameHeight)
    }

    @Test
    fun autoPortraitFrameGrowsTallerForWideImagesAndNarrowsForSlimOnes() {
        // Ratio 0.75 >= 230/430: the middle part grows by 690 / 0.75 - 690 = 230
        val wide = AutoPortraitFrame(0.75f)
        assertSize(wide, 1000, 1230)
        // The screen is 848 - 158 = 690 wide and 1072 - 152 = 920 = 690 / 0.75 tall, so it matches
        // the image ratio.
        assertArrayEquals(quad(wide, 158f, 152f, 848f, 1072f), buffer(wide, "screenRectBuffer"), 1e-4f)
        assertArrayEquals(quad(wide, 0f, 0f, 1000f, 640f), buffer(wide, "frameTopRectBuffer"), 1e-4f)
        assertArrayEquals(quad(wide, 0f, 640f, 1000f, 990f), buffer(wide, "frameMiddleRectBuffer"), 1e-4f)
        // The three parts stack with no gap (0–640, 640–990, 990–1230) and together fill the 1230
        // height.
        assertArrayEquals(quad(wide, 0f, 990f, 1000f, 1230f), buffer(wide, "frameBottomRectBuffer"), 1e-4f)

        // Ratio 0.5 < 230/430: 1000 x 1600, the screen narrowed by 690 - 645 = 45
        val slim = AutoPortraitFrame(0.5f)
        assertSize(slim, 1000, 1600)
        // The border is 45 / 690 * 500 ≈ 32.6 px on each side, which gives a ratio of about 0.935
        // applied to vertical positions.
        val heightRatio = (1000f - 2f * (45f / 690f * 500f)) / 1000f
        // Left and right stay at 180 and 826, while top and bottom are scaled and shifted by
        // heightRatio.
        assertArrayEquals(quad(slim, 180f, 152f * heightRatio, 826f, 158f * (1 - heightRatio) + 1442f),
            buffer(slim, "screenRectBuffer"), 1e-4f)
        // The top part loses the border on both sides, and its height shrinks by the same ratio.
        assertArrayEquals(quad(slim, 45f / 690f * 500f, 0f, 1000f - 45f / 690f * 500f, 640f * heightRatio),
            buffer(slim, "frameTopRectBuffer"), 1e-4f)
    }

    @Test
    fun autoLandscapeFrameGrowsWiderForTallImagesAndFlattensForLongOnes() {
        // Ratio 1.5 <= 1290/690: the centre part grows by 690 * 1.5 - 690 = 345
        val tall = AutoLandscapeFrame(1.5f)
        assertSize(tall, 1345, 1000)
        // The screen is 1187 - 152 = 1035 = 690 * 1.5 wide and 842 - 152 = 690 tall.
        assertArrayEquals(quad(tall, 152f, 152f, 1187f, 842f), buffer(tall, "screenRectBuffer"), 1e-4f)
        assertArrayEquals(quad(tall, 0f, 0f, 640f, 1000f), buffer(tall, "frameLeftRectBuffer"), 1e-4f)
        assertArrayEquals(quad(tall, 640f, 0f, 1105f, 1000f), buffer(tall, "frameCenterRectBuffer"), 1e-4f)
        // The left, centre and right parts meet at 640 and 1105 and together fill the 1345 width.
        assertArrayEquals(quad(tall, 1105f, 0f, 1345f, 1000f), buffer(tall, "frameRightRectBuffer"), 1e-4f)

        // Ratio 2 > 1290/690: 1600 x 1000, the screen lowered by 690 - 645 = 45
        val long = AutoLandscapeFrame(2f)
        assertSize(long, 1600, 1000)
        val border = 45f / 690f * 500f
        val widthRatio = (1000f - 2f * border) / 1000f
        // Top and bottom stay at 174 and 820, while the horizontal positions are scaled by
        // widthRatio, mirroring the slim portrait case.
        assertArrayEquals(quad(long, 152f * widthRatio, 174f, 158f * (1 - widthRatio) + 1442f, 820f),
            buffer(long, "screenRectBuffer"), 1e-4f)
        assertArrayEquals(quad(long, 0f, border, 640f * widthRatio, 1000f - border),
            buffer(long, "frameLeftRectBuffer"), 1e-4f)
    }

    @Test
    fun basicFrameTakesItsSizeAndScreenFromMetadataJson() {
        val frame = BasicFrame("frame/landscape/generic_9_16")
        assertEquals("16:9", frame.name)
        assertEquals("frame/landscape/generic_9_16/icon_selected.png", frame.iconSelectedPath)
        assertSize(frame, 2000, 1180)
        // Before activate the screen buffer holds VertexUtils.CUBE exactly, since the tolerance is
        // 0.
        assertArrayEquals(VertexUtils.CUBE, buffer(frame, "screenRectBuffer"), 0f)

        frame.activate()
        // After activate the buffer holds the screen rectangle from 120, 95 to 1880, 1085 in the
        // 2000 x 1180 frame.
        assertArrayEquals(quad(frame, 120f, 95f, 1880f, 1085f), buffer(frame, "screenRectBuffer"), 1e-4f)

        val clone = frame.cloneFrame()
        // The clone is checked only for keeping its size.
        assertSize(clone, 2000, 1180)
    }
}
