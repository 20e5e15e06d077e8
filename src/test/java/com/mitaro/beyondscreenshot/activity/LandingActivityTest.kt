/*
 * Checks LandingActivity as the manifest launches it. The tests confirm that it is the launcher
 * entry and that Contextor holds the application. They check how the top image and the shaded area
 * share the screen, and how the BottomCropImage fits itself in landscape. A last test checks that
 * a picked image opens MainActivity with its Uri.
 */
package com.mitaro.beyondscreenshot.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Matrix
import android.widget.ImageView
import android.widget.RelativeLayout


import com.mitaro.beyondscreenshot.MainApplication
import com.mitaro.beyondscreenshot.R
import com.mitaro.beyondscreenshot.manager.Contextor
import com.mitaro.beyondscreenshot.view.BottomCropImage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {

    private fun startApp(): LandingActivity {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails at once if the launcher entry names another activity.
        assertEquals(LandingActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(LandingActivity::class.java, launch).setup().get()
    }

    @Test
    fun startFitsTheTopImageAboveTheShadedArea() {
        val activity = startApp()
        // The same instance, not just an equal one.
        assertSame(activity.application, Contextor.getInstance().context)

        activity.onWindowFocusChanged(true)

        val root = activity.findViewById<RelativeLayout>(R.id.rootLayout)
        val imageTop = activity.findViewById<ImageView>(R.id.imageTop)
        val shade = activity.findViewById<android.view.View>(R.id.viewBelowBg)
        assertEquals(ImageView.ScaleType.MATRIX, imageTop.scaleType)
        // The two heights add up to the root's, so together they fill it.
        assertEquals(root.height, imageTop.layoutParams.height + shade.layoutParams.height)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeTheBottomCropImageFitsItselfWithoutTheMarker() {
        val activity = startApp()
        activity.onWindowFocusChanged(true)

        // The landscape layout has no view with this id.
        assertNull(activity.findViewById(R.id.codeLayoutRecalculationNeeded))
        val image = activity.findViewById<RelativeLayout>(R.id.rootLayout).getChildAt(0) as BottomCropImage
        fun assertFitted() {
            val values = FloatArray(9)
            image.imageMatrix.getValues(values)
            // Fitted to the width: e.g. an 800 px wide view and a 400 px wide drawable give a
            // scale of 2.
            val scale = image.width.toFloat() / image.drawable.intrinsicWidth
            assertEquals(scale, values[Matrix.MSCALE_X], 1e-4f)
            // The image's bottom edge on the view's bottom edge
            assertEquals(image.height.toFloat(), values[Matrix.MTRANS_Y] + image.drawable.intrinsicHeight * scale, 1f)
        }
        // Example: a 600 px high view and a 500 px high drawable scaled to 1000 need MTRANS_Y of
        // -400, within 1 px.
        assertFitted()

        // Its size changes again: fitted anew, not on top of the last fit
        image.layout(0, 0, image.width / 2, image.height)
        // Halving the width must halve the scale, checked against the new width.
        assertFitted()
    }

    @Test
    fun pickedScreenshotOpensTheEditorAndCancelOpensNothing() {
        val activity = startApp()
        val shadow = shadowOf(activity)

        activity.findViewById<android.view.View>(R.id.btnChooseScreenshot).performClick()
        val pick = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)

        // A cancelled pick with no data starts nothing.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertNull(shadow.nextStartedActivity)

        val picked = Uri.parse("content://media/external/images/media/7")
        shadow.receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val editor = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, editor.component!!.className)
        // The Uri is passed on unchanged as EXTRA_STREAM, which MainActivity.loadImage reads.
        assertEquals(picked, editor.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
