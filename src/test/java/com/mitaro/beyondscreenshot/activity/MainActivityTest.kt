/*
 * Drives MainActivity under Robolectric with image files written to the cache folder and with
 * registered content Uris. Tests grant storage in the shadow application and open the editor with
 * or without an EXTRA_STREAM Uri. They poll the main looper until the background load fills the
 * frame menu, then call the renderer's callbacks in the GL thread's place. A save is checked
 * through its toast, whose path must match ImageSaver.getFile and hold a JPEG of the frame's size.
 * Permission answers go in through onRequestPermissionsResult, and dialogs are read and clicked
 * through their buttons.
 */
package com.mitaro.beyondscreenshot.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mitaro.beyondscreenshot.R
import com.mitaro.beyondscreenshot.frame.AutoLandscapeFrame
import com.mitaro.beyondscreenshot.frame.AutoPortraitFrame
import com.mitaro.beyondscreenshot.frame.BasicFrame
import com.mitaro.beyondscreenshot.utils.BitmapUtils
import com.mitaro.beyondscreenshot.utils.ImageSaver
import com.mitaro.beyondscreenshot.view.ClickableTextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes a blank bitmap of that size, as PNG when the name ends in .png and as JPEG at quality
     * 90 otherwise.
     */
    private fun imageFile(name: String, width: Int, height: Int): File {
        val file = File(app.cacheDir, name)
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        FileOutputStream(file).use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        return file
    }

    /**
     * Grants both by default; tests that check a permission request pass only READ.
     */
    private fun grantStorage(vararg permissions: String = arrayOf(READ, WRITE)) {
        shadowOf(app).grantPermissions(*permissions)
    }

    /**
     * setup runs create, start and resume, so the load or the read permission request has begun
     * when this returns.
     */
    private fun open(uri: Uri?): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        uri?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 20 s, idling the main looper each time so background results get
        // delivered; check throws IllegalStateException when time runs out.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun menu(activity: MainActivity): List<ClickableTextView> {
        val menu = activity.findViewById<LinearLayout>(R.id.frameMenu)
        return (0 until menu.childCount).map { menu.getChildAt(it) as ClickableTextView }
    }

    private fun openLoaded(uri: Uri?): MainActivity {
        val activity = open(uri).get()
        // A filled menu means onImageLoaded has run.
        waitFor { menu(activity).isNotEmpty() }
        drawAsGlThread(activity)
        return activity
    }

    // What the GLSurfaceView's thread does, which never draws under Robolectric
    private fun drawAsGlThread(activity: MainActivity) {
        activity.renderer!!.onSurfaceCreated(null, null)
        activity.renderer!!.onSurfaceChanged(null, 100, 100)
        activity.renderer!!.onDrawFrame(null)
    }

    private fun saved(activity: MainActivity): File {
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The path is cut from the toast text, which assumes the saved_to string starts with Saved
        // to.
        val message = ShadowToast.getTextOfLatestToast()
        assertTrue(message, message.startsWith("Saved to "))
        val file = File(message.removePrefix("Saved to "))
        // The file must be where ImageSaver.getFile puts a file of that name.
        assertEquals(ImageSaver.getFile(file.name), file)
        return file
    }

    private fun assertJpegSize(file: File, width: Int, height: Int) {
        val options = BitmapFactory.Options()
        // Reads only the size, without decoding the pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, options)
        // The first two bytes must be the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2))
        assertEquals(width, options.outWidth)
        assertEquals(height, options.outHeight)
    }

    /**
     * Fails with a cast error if no AlertDialog was the latest shown.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // AlertDialog delivers button clicks through a posted message, so the looper is idled to
        // run the handler.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun portraitPngLoadsWithThePortraitFrameAndSavesAtItsSize() {
        grantStorage()
        // 300x600 gives a ratio of 0.5, portrait; only the automatic frame is listed.
        val activity = openLoaded(Uri.fromFile(imageFile("portrait.png", 300, 600)))

        assertEquals(listOf("Auto"), menu(activity).map { it.text.toString() })
        val frame = activity.renderer!!.selectedFrame as AutoPortraitFrame
        assertEquals(0.5f, frame.getImageRatio(), 0.001f)
        assertTrue(menu(activity)[0].isSelected)

        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
        // The saved JPEG has the frame's own size.
        assertJpegSize(saved(activity), frame.frameWidth, frame.frameHeight)
    }

    @Test
    fun landscapeJpegFromContentListsTheDeviceFrameWhichClickSelectsAndSaves() {
        grantStorage()
        val file = imageFile("landscape.jpg", 640, 360)
        val uri = Uri.parse("content://media/external/images/media/42")
        // Reads of this content Uri return the JPEG file's bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        val activity = openLoaded(uri)

        // 640x360 is landscape: the automatic frame and one device frame.
        assertEquals(listOf("Auto", "16:9"), menu(activity).map { it.text.toString() })
        assertTrue(activity.renderer!!.selectedFrame is AutoLandscapeFrame)
        assertFalse(activity.modified)

        val deviceItem = menu(activity)[1]
        // Choosing another frame marks the editor modified.
        deviceItem.performClick()
        assertTrue(activity.modified)
        drawAsGlThread(activity)
        val frame = activity.renderer!!.selectedFrame as BasicFrame
        // The item's view id is the frame's id, as onImageLoaded sets it.
        assertEquals(deviceItem.id, frame.id)
        assertTrue(deviceItem.isSelected)
        assertFalse(menu(activity)[0].isSelected)

        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
        assertJpegSize(saved(activity), 2000, 1180)
        // A successful save clears modified.
        assertFalse(activity.modified)
    }

    @Test
    fun shareSavesAndStartsTheChooserWithTheJpeg() {
        grantStorage()
        // Pictures below the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val activity = openLoaded(Uri.fromFile(imageFile("wide.jpg", 800, 400)))
        val frame = activity.renderer!!.selectedFrame as AutoLandscapeFrame

        activity.findViewById<android.view.View>(R.id.btnShare).performClick()
        val file = saved(activity)
        assertJpegSize(file, frame.frameWidth, frame.frameHeight)

        // The share intent comes wrapped in a chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/jpeg", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", stream.authority)
        // The Uri's last segment is the saved file's name.
        assertEquals(file.name, stream.lastPathSegment)
    }

    @Test
    fun exifOrientationTurnsTheImage() {
        grantStorage()
        val file = imageFile("turned.jpg", 640, 360)
        val exif = ExifInterface(file.path)
        // Only the EXIF tag says to turn the 640x360 pixels by 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()

        val activity = openLoaded(Uri.fromFile(file))

        val frame = activity.renderer!!.selectedFrame as AutoPortraitFrame
        // Turned, the image is 360x640, a ratio of 0.5625, so a portrait frame is chosen.
        assertEquals(360f / 640f, frame.getImageRatio(), 0.01f)

        // Turned, it fits 360x640 as it is: from a file, and from a gallery's provider
        val fromFile = BitmapUtils.instance.loadBitmapFromFileUri(Uri.fromFile(file).toString(), 360, 640)!!
        assertEquals(listOf(360, 640), listOf(fromFile.width, fromFile.height))
        val uri = Uri.parse("content://gallery/images/43")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // The cursor always has a first row and answers every column with the file's path.
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun getColumnIndexOrThrow(columnName: String) = 0
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = file.path
            override fun close() {}
        })
        val fromContent = BitmapUtils.instance.loadBitmapFromContent(uri.toString(), 360, 640)!!
        assertEquals(listOf(360, 640), listOf(fromContent.width, fromContent.height))
    }

    @Test
    fun withoutAUriTheMockScreenshotLoads() {
        grantStorage()
        val activity = openLoaded(null)

        val frame = activity.renderer!!.selectedFrame as AutoPortraitFrame
        assertEquals(1080f / 2280f, frame.getImageRatio(), 0.01f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no image is no bitmap
    fun anUnreadableUriShowsNoFrames() {
        grantStorage()
        // The file is never written, so there is no image to load.
        val activity = open(Uri.fromFile(File(app.cacheDir, "missing.png"))).get()

        // A fixed wait, since no result arrives; the menu stays empty and the editor stays open.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(menu(activity).isEmpty())
        assertFalse(activity.isFinishing)

        // What is no image, or no asset, loads as null
        val noImage = Uri.parse("content://media/external/images/media/44")
        shadowOf(app.contentResolver).registerInputStreamSupplier(noImage) { "no image".byteInputStream() }
        assertNull(BitmapUtils.instance.loadBitmapFromContent(noImage.toString(), 360, 640))
        val textFile = File(app.cacheDir, "note.png").apply { writeText("no image") }
        assertNull(BitmapUtils.instance.loadBitmapFromFileUri(Uri.fromFile(textFile).toString(), 360, 640))
        assertNull(BitmapUtils.instance.getDrawableFromAssets("frame/missing.png", 10, 10))
    }

    @Test
    fun aFailedSaveTellsTheUser() {
        grantStorage()
        val file = imageFile("gone.png", 300, 600)
        val activity = openLoaded(Uri.fromFile(file))
        // requestSaving hands the saver the input's ImageLoaderData, not the shown bitmap, so with
        // the file deleted this save is expected to fail.
        file.delete()

        activity.findViewById<android.view.View>(R.id.btnSave).performClick()

        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(activity.getString(R.string.save_failed), message(latestDialog()))
        // The failure path returns before any toast.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readPermissionAnswers() {
        val uri = Uri.fromFile(imageFile("asked.png", 300, 600))

        // Asked; granted: loads
        val granted = open(uri).get()
        // Opening without the read grant asks for READ alone.
        assertEquals(listOf(READ), shadowOf(granted).lastRequestedPermission.requestedPermissions.toList())
        grantStorage(READ)
        // Request code 0 answers the read request here; the write tests below use 1.
        granted.onRequestPermissionsResult(0, arrayOf(READ), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { menu(granted).isNotEmpty() }

        // Denied for good: told, and the editor closes
        shadowOf(app).denyPermissions(READ)
        val neverAsk = open(uri).get()
        // Denied while no rationale is due gives the never-ask-again message.
        neverAsk.onRequestPermissionsResult(0, arrayOf(READ), intArrayOf(PackageManager.PERMISSION_DENIED))
        var dialog = latestDialog()
        assertEquals(neverAsk.getString(R.string.read_storage_never_ask_again), message(dialog))
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        // finish is not held back, since nothing was modified.
        assertTrue(neverAsk.isFinishing)

        // Rationale first: OK asks again; denied then: told, and the editor closes
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ, true)
        // With a rationale due, the rationale dialog comes before any request.
        val rationale = open(uri).get()
        dialog = latestDialog()
        assertEquals(rationale.getString(R.string.rationale_read_storage), message(dialog))
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(READ), shadowOf(rationale).lastRequestedPermission.requestedPermissions.toList())
        // Denied after the rationale, so the plain denial message follows.
        rationale.onRequestPermissionsResult(0, arrayOf(READ), intArrayOf(PackageManager.PERMISSION_DENIED))
        dialog = latestDialog()
        assertEquals(rationale.getString(R.string.read_storage_denied), message(dialog))
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(rationale.isFinishing)
        // Nothing was loaded.
        assertTrue(menu(rationale).isEmpty())
    }

    @Test
    fun deniedWritePermissionSavesNothing() {
        grantStorage(READ)
        // Only read is granted, so saving must ask for write.
        val activity = openLoaded(Uri.fromFile(imageFile("kept.png", 300, 600)))

        activity.findViewById<android.view.View>(R.id.btnSave).performClick()
        assertEquals(listOf(WRITE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Denied with no rationale due, which gives the never-ask-again message.
        activity.onRequestPermissionsResult(1, arrayOf(WRITE), intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(activity.getString(R.string.write_storage_never_ask_again), message(latestDialog()))
        // Gives any save that had started time to show a toast; none may appear.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPendingSaveAndTheSelectedFrameSurviveRecreation() {
        // Write is not granted, so the save request waits in savingInfoData.
        grantStorage(READ)
        val file = imageFile("pending.jpg", 640, 360)
        val controller = open(Uri.fromFile(file))
        waitFor { menu(controller.get()).isNotEmpty() }
        menu(controller.get())[1].performClick()
        drawAsGlThread(controller.get())
        controller.get().findViewById<android.view.View>(R.id.btnSave).performClick()

        // Recreation carries modified, the frame id and the pending request through the saved
        // state, and the loaded image and frames through the view model.
        controller.recreate()
        val activity = controller.get()
        assertTrue(activity.modified)
        // The device frame's item is marked again from the restored id.
        assertTrue(menu(activity)[1].isSelected)
        assertTrue(activity.renderer!!.selectedFrame is BasicFrame)

        grantStorage(WRITE)
        // Granting write now runs the restored request.
        activity.onRequestPermissionsResult(1, arrayOf(WRITE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The restored request saves with the device frame, at 2000x1180.
        assertJpegSize(saved(activity), 2000, 1180)
    }

    @Test
    fun leavingWithChangesAsksFirst() {
        grantStorage()
        val activity = openLoaded(Uri.fromFile(imageFile("leave.png", 300, 600)))

        // Set by hand, as choosing another frame would.
        activity.modified = true
        activity.finish()
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.confirm_leave), message(dialog))
        // Cancel keeps the editor open.
        click(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)

        activity.finish()
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        val unchanged = openLoaded(Uri.fromFile(imageFile("leave.png", 300, 600)))
        // Without changes finish closes at once, with no dialog.
        unchanged.finish()
        assertTrue(unchanged.isFinishing)
    }

    companion object {
        private const val READ = Manifest.permission.READ_EXTERNAL_STORAGE
        private const val WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
