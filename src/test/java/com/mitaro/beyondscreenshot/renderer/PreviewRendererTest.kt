/*
 * Checks that a frame chosen inside runOnDraw replaces the selected frame only when the next
 * onDrawFrame runs. It also checks that the old frame ends deactivated and the new one activated.
 * activated reads BaseFrame's private isActivated flag by reflection.
 */
package com.mitaro.beyondscreenshot.renderer

import com.mitaro.beyondscreenshot.frame.AutoPortraitFrame
import com.mitaro.beyondscreenshot.frame.BaseFrame
import com.mitaro.beyondscreenshot.frame.BasicFrame

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreviewRendererTest {

    private fun activated(frame: BaseFrame): Boolean {
        // The field is looked up on BaseFrame itself because getDeclaredField does not search
        // superclasses from the subclass that is passed in.
        val field = BaseFrame::class.java.getDeclaredField("isActivated")
        field.isAccessible = true
        return field.getBoolean(frame)
    }

    @Test
    fun selectingAFrameByIdOnDrawSwapsTheActiveFrame() {
        val auto = AutoPortraitFrame(0.5f)
        val device = BasicFrame("frame/landscape/generic_9_16")
        val renderer = PreviewRenderer(RuntimeEnvironment.getApplication())
        // Null is passed for both GL arguments.
        renderer.onSurfaceCreated(null, null)
        renderer.frames = listOf(auto, device)
        renderer.forceSetSelectedFrame(auto)
        // After forceSetSelectedFrame and one draw, the auto frame must report itself activated.
        renderer.onDrawFrame(null)
        assertTrue(activated(auto))

        // As a frame menu item does it
        renderer.runOnDraw {
            renderer.selectedFrame?.deactivate()
            renderer.selectFrameById(device.id)
            renderer.selectedFrame?.activate()
        }
        // The queued block has not run yet, so the selection is still the auto frame.
        assertSame(auto, renderer.selectedFrame)
        // This draw runs the queued block, which deactivates the auto frame, selects the device
        // frame by its id and activates it.
        renderer.onDrawFrame(null)

        assertSame(device, renderer.selectedFrame)
        assertFalse(activated(auto))
        assertTrue(activated(device))

        // An id that names no frame keeps the selection
        renderer.selectFrameById(-5)
        assertSame(device, renderer.selectedFrame)
    }
}
