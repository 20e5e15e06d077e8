/*
 * Runs the whole app once under Robolectric and saves what it shows. It starts the manifest's
 * launcher activity and writes its screen to landing.png. Given an image, it answers the pick and
 * opens the editor with the resulting intent, then grants storage access. It plays the GL thread's
 * callbacks on the test thread and waits for the frame menu, prints it with the selected item
 * marked, and writes editor.png.
 */
package com.mitaro.beyondscreenshot

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.mitaro.beyondscreenshot.activity.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app with Robolectric as the device: mvn test -Dtest=Launcher [-Dimage=FILE]
 * Left out of the test run; it does the host's part and no more.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The class comes from the manifest's launcher entry rather than being named here.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcherClass = Class.forName(launchIntent.component!!.className).asSubclass(Activity::class.java)
        val landing = Robolectric.buildActivity(launcherClass, launchIntent).setup().get()
        // Window focus is sent by hand before the screen is drawn, as LandingActivityTest does.
        landing.onWindowFocusChanged(true)
        writeScreen(landing, "landing.png")

        // An absent or empty image property stops after the landing screen.
        val image = System.getProperty("image")?.takeIf { it.isNotEmpty() } ?: return

        // The gallery's part: the pick request is answered with the image file
        landing.findViewById<View>(R.id.btnChooseScreenshot).performClick()
        val pick = shadowOf(landing).nextStartedActivity
        // The path is made absolute so the Uri does not depend on the working directory.
        shadowOf(landing).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(image).absoluteFile)))
        // The editor is built from the intent the landing activity started in answer to the
        // result.
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()

        // The user grants storage access when asked
        val request = shadowOf(editor).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The grant is made in the shadow application first, then reported, so the activity's
        // checks and the answer agree.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // The GL thread's part
        val renderer = editor.renderer!!
        val preview = editor.findViewById<View>(R.id.glSurfaceView)
        // Run at the preview view's laid-out size.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, preview.width, preview.height)

        val menu = editor.findViewById<LinearLayout>(R.id.frameMenu)
        // Waits up to 30 s; idling the main looper lets the background load's result be delivered.
        // Past the deadline it goes on and prints an empty menu.
        val end = System.currentTimeMillis() + 30000
        while (menu.childCount == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        renderer.onDrawFrame(null)

        println("Frame menu:")
        for (i in 0 until menu.childCount) {
            val item = menu.getChildAt(i) as TextView
            println((if (item.isSelected) "  [x] " else "  [ ] ") + item.text)
        }
        writeScreen(editor, "editor.png")
    }

    private fun writeScreen(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; target is taken relative to the working
        // directory and must exist.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote " + file.absolutePath)
    }
}
