/*
 * Runs the image editor. It reads an image Uri from the starting intent and loads it off the main
 * thread through ImageLoaderViewModel. It then builds a list of frames and shows the image in a
 * GLSurfaceView drawn by PreviewRenderer, with a menu of frames to choose from. Saving packs the
 * selected frame's id and the input into a SavingInfoData, which waits for write permission and is
 * kept in the saved state; ImageSaverViewModel then writes the JPEG in the background. Both view
 * models outlive a recreated activity, so loaded bitmaps, frames and results are taken from them
 * rather than redone.
 */
package com.mitaro.beyondscreenshot.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.mitaro.beyondscreenshot.MainApplication
import com.mitaro.beyondscreenshot.R
import com.mitaro.beyondscreenshot.dataobject.FrameInstanceState
import com.mitaro.beyondscreenshot.dataobject.ImageLoaderData
import com.mitaro.beyondscreenshot.dataobject.SavingInfoData
import com.mitaro.beyondscreenshot.frame.AutoLandscapeFrame
import com.mitaro.beyondscreenshot.frame.AutoPortraitFrame
import com.mitaro.beyondscreenshot.frame.BaseFrame
import com.mitaro.beyondscreenshot.frame.BasicFrame
import com.mitaro.beyondscreenshot.renderer.PreviewRenderer
import com.mitaro.beyondscreenshot.utils.BitmapUtils
import com.mitaro.beyondscreenshot.utils.DialogUtils
import com.mitaro.beyondscreenshot.utils.ImageSaver
import com.mitaro.beyondscreenshot.utils.MeasureUtils
import com.mitaro.beyondscreenshot.view.ClickableTextView

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.doAsync
import org.parceler.Parcels

import java.io.File

import permissions.dispatcher.PermissionRequest

class MainActivity : AppCompatActivity() {

    /**
     * Read by finish to decide whether leaving must be confirmed; kept across recreation and
     * cleared by a successful save.
     */
    var modified = false
    /**
     * Null after onDestroy; every use in this class goes through a null check.
     */
    var renderer: PreviewRenderer? = null

    private lateinit var imageLoaderViewModel: ImageLoaderViewModel
    private lateinit var imageSaverViewModel: ImageSaverViewModel

    /**
     * Set by loadImage; requestSaving does nothing while it is null.
     */
    private var inputImageData: ImageLoaderData? = null
    /**
     * A save waiting for write permission: set by requestSaving or restored in onCreate, and
     * taken, set back to null, by saveOutputBitmapIfNeeded.
     */
    private var savingInfoData: SavingInfoData? = null
    /**
     * The frame id to select once the image loads; 0 unless restored from the saved state.
     */
    private var restoredFrameId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        renderer = PreviewRenderer(this)
        // GLSurfaceView needs the client version before setRenderer, which starts its render
        // thread.
        glSurfaceView.setEGLContextClientVersion(2)
        // Asks to keep the EGL context over onPause so the renderer need not rebuild its GL state
        // on resume; a device may still lose it.
        glSurfaceView.preserveEGLContextOnPause = true
        glSurfaceView.setRenderer(renderer)
        // Setting the preview's layout params in recalculatePreviewerSize lays the container out
        // again at the same size; the size check keeps such passes from recomputing each time.
        previewContainer.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                recalculatePreviewerSize()
        }

        // Restored before observing, so onImageLoaded, called once the activity starts, already
        // sees the restored frame id.
        savedInstanceState?.let {
            modified = it.getBoolean(KEY_MODIFIED)
            restoredFrameId = it.getInt(KEY_SELECTED_FRAME_ID)
            savingInfoData = Parcels.unwrap(it.getParcelable(KEY_SAVING_INFO))
        }

        // ViewModelProvider returns the same view model after recreation, and LiveData gives a new
        // observer its last value, so a finished load is shown again without reloading.
        imageLoaderViewModel = ViewModelProvider(this).get(ImageLoaderViewModel::class.java)
        imageLoaderViewModel.loaderResult.observe(this, Observer { onImageLoaded(it) })
        imageSaverViewModel = ViewModelProvider(this).get(ImageSaverViewModel::class.java)
        // onImageSaved sets the value back to null; that null reaches this observer too and is
        // skipped.
        imageSaverViewModel.saverResult.observe(this, Observer { it?.let { onImageSaved(it) } })

        btnSave.setOnClickListener { requestSaving(false) }
        btnShare.setOnClickListener { requestSaving(true) }

        // As readPermissionAnswers shows, this asks for read storage access when it is not yet
        // granted.
        loadImageWithPermissionCheck()
    }

    override fun onResume() {
        super.onResume()
        glSurfaceView.onResume()
    }

    override fun onPause() {
        // Pauses the render thread along with the activity; onResume resumes it.
        glSurfaceView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the renderer and drops it, so the null checks elsewhere stop any later use.
        renderer?.destroy()
        renderer = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_MODIFIED, modified)
        // 0 when nothing is selected; onImageLoaded then falls back to the first frame unless some
        // frame has that id.
        outState.putInt(KEY_SELECTED_FRAME_ID, renderer?.selectedFrame?.id ?: 0)
        outState.putParcelable(KEY_SAVING_INFO, Parcels.wrap(savingInfoData))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun finish() {
        // With unsaved changes the activity closes only if the user confirms; the other button
        // leaves it open.
        if (modified) {
            DialogUtils.showMessageOKCancel(this, getString(R.string.confirm_leave), { _, _ -> super.finish() }, MainActivityFinishCancelClosure)
        } else {
            super.finish()
        }
    }

    fun loadImage() {
        // With no EXTRA_STREAM Uri it falls back to MainApplication.MOCK_SS_ASSET_FILE, read from
        // the assets.
        val fileUriString = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.toString() ?: MainApplication.MOCK_SS_ASSET_FILE
        // A Uri with the file scheme is read as a file; content and any other scheme go to the
        // content loader.
        val loadingMode = when {
            fileUriString == MainApplication.MOCK_SS_ASSET_FILE -> ImageLoaderData.LoadingMode.MODE_FROM_ASSETS
            Uri.parse(fileUriString).scheme == "file" -> ImageLoaderData.LoadingMode.MODE_FROM_FILE_URI
            else -> ImageLoaderData.LoadingMode.MODE_FROM_CONTENT
        }
        inputImageData = ImageLoaderData(loadingMode, fileUriString, 0, 0)

        // A recreated activity gets the loaded images back from its view model
        if (imageLoaderViewModel.loaderResult.value == null) {
            // The screen size in pixels is handed to the loader as the preferred size.
            val metrics = resources.displayMetrics
            imageLoaderViewModel.loadData(fileUriString, metrics.widthPixels, metrics.heightPixels)
        }
    }

    private fun onImageLoaded(bitmaps: ArrayList<Bitmap>) {
        // Only the first bitmap is used; an empty list would throw here.
        val screenshot = bitmaps[0]
        // Frames are built on the first load per view model only. Example: 640x360 gives a ratio
        // of 1.78 and landscape frames; 300x600 gives 0.5 and portrait frames.
        if (imageLoaderViewModel.frames.isEmpty()) {
            imageLoaderViewModel.frames = createFrames(screenshot.width.toFloat() / screenshot.height)
        }
        val frames = imageLoaderViewModel.frames

        renderer?.let {
            it.frames = frames
            // The restored id picks its frame; otherwise frames[0], the automatic frame, is
            // selected.
            it.forceSetSelectedFrame(frames.firstOrNull { frame -> frame.id == restoredFrameId } ?: frames[0])
            it.setImageBitmap(screenshot)
        }

        // One menu item a frame, its view id the frame's id
        frameMenu.removeAllViews()
        val iconSize = MeasureUtils.dpToPx(48f).toInt()
        for (frame in frames) {
            val icon = StateListDrawable()
            // The selected state must come before the empty state set, which matches every state,
            // because StateListDrawable uses the first match.
            icon.addState(intArrayOf(android.R.attr.state_selected), BitmapUtils.instance.getDrawableFromAssets(frame.iconSelectedPath, iconSize, iconSize))
            icon.addState(intArrayOf(), BitmapUtils.instance.getDrawableFromAssets(frame.iconUnselectedPath, iconSize, iconSize))

            val item = ClickableTextView(this)
            // The id ties the item to its frame: recalculatePreviewerSize marks the item whose id
            // equals the selected frame's id.
            item.id = frame.id
            item.text = frame.name
            item.gravity = Gravity.CENTER
            item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
            item.setOnClickListener(MainActivityFrameMenuOnClickListenerClosure(this))
            frameMenu.addView(item)
        }

        // Sizes the preview and marks the item now, since the layout listener fires only on
        // container size changes.
        recalculatePreviewerSize()
    }

    /**
     * The automatic frame at the image's width/height ratio, then the device frames of its orientation.
     */
    private fun createFrames(imageRatio: Float): List<BaseFrame> {
        // A ratio of exactly 1 counts as portrait.
        val landscape = imageRatio > 1f
        val autoFrame = if (landscape) AutoLandscapeFrame(imageRatio) else AutoPortraitFrame(imageRatio)
        val folder = if (landscape) "frame/landscape" else "frame/portrait"
        // A packed folder may list the files below it as paths: keep their first part
        val deviceFrames = assets.list(folder).orEmpty().map { it.substringBefore('/') }.distinct()
            .filter { it != "auto" }.map { BasicFrame("$folder/$it") }
        // The automatic frame is always first, which the fallback to frames[0] and the menu order
        // rely on.
        return listOf(autoFrame) + deviceFrames
    }

    /**
     * Gives the preview the selected frame's proportions and marks its menu item.
     */
    fun recalculatePreviewerSize() {
        // Returns early while no frame is selected, e.g. on a layout before the image has loaded.
        val frame = renderer?.selectedFrame ?: return

        val maxWidth = previewContainer.width
        val maxHeight = previewContainer.height
        val layoutParams = glSurfaceView.layoutParams
        layoutParams.width = maxWidth
        // Fits the width first, then the height if too tall, in integer pixels. Example: a
        // 1080x1500 container and a 2000x1180 frame give 1080x637; a 1000x2000 frame would be 2160
        // high, so it becomes 750x1500.
        layoutParams.height = maxWidth * frame.frameHeight / frame.frameWidth
        if (layoutParams.height > maxHeight) {
            layoutParams.width = maxHeight * frame.frameWidth / frame.frameHeight
            layoutParams.height = maxHeight
        }
        glSurfaceView.layoutParams = layoutParams

        for (i in 0 until frameMenu.childCount) {
            val item = frameMenu.getChildAt(i)
            // Only the item with the selected frame's id is marked, which shows its selected icon.
            item.isSelected = item.id == frame.id
        }
    }

    private fun requestSaving(shareAfterSaved: Boolean) {
        val frame = renderer?.selectedFrame ?: return
        // Nothing is saved until a frame is selected and loadImage has run.
        val inputImage = inputImageData ?: return

        // Only the frame's id is stored, so the request fits in the saved state and is matched to
        // the view model's frames after recreation; the filename carries the current time in
        // milliseconds.
        savingInfoData = SavingInfoData(
            FrameInstanceState(frameId = frame.id),
            inputImage,
            "BeyondScreenshot_${System.currentTimeMillis()}.jpg",
            shareAfterSaved
        )
        // Write permission is asked for here; the request waits in savingInfoData until
        // saveOutputBitmapIfNeeded takes it.
        saveOutputBitmapIfNeededWithPermissionCheck()
    }

    fun saveOutputBitmapIfNeeded() {
        val data = savingInfoData ?: return
        // Cleared before saving, so one request saves at most once even if this runs again.
        savingInfoData = null

        // An id that matches no frame drops the request without notice.
        val frame = imageLoaderViewModel.frames.firstOrNull { it.id == data.instanceState.frameId } ?: return
        // The saver gets frame.cloneFrame() rather than the renderer's frame, and the application
        // context rather than this activity.
        imageSaverViewModel.saveImage(applicationContext, frame.cloneFrame(), data.inputImage, data.outputFilename, data.isShareAfterSaved)
    }

    private fun onImageSaved(result: ImageSaver.ImageSaverData) {
        // Handled once: a recreated activity must not get it again
        imageSaverViewModel.saverResult.value = null

        val filename = result.filename
        // A null filename means the save failed: the user is told and modified stays set.
        if (filename == null) {
            DialogUtils.showMessageOK(this, getString(R.string.save_failed), null)
            return
        }

        modified = false
        Toast.makeText(this, getString(R.string.saved_to, filename), Toast.LENGTH_LONG).show()

        if (result.isShareAfterSaved) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpeg"
            // The authority must match the FileProvider declared for the app; the read grant lets
            // the chosen app open the Uri.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", File(filename)))
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        }
    }

    fun showRationaleForReadExternalStoreage(request: PermissionRequest) {
        // The tests show that OK asks for read access again; cancel cancels the request.
        DialogUtils.showMessageOKCancel(this, getString(R.string.rationale_read_storage),
            MainActivityShowRationaleForReadExternalStoreageClosure(request), { _, _ -> request.cancel() })
    }

    fun showRationaleForWriteExternalStoreage(request: PermissionRequest) {
        DialogUtils.showMessageOKCancel(this, getString(R.string.rationale_write_storage),
            { _, _ -> request.proceed() }, { _, _ -> request.cancel() })
    }

    // Without read access the editor has nothing to show
    fun onReadExternalStorageDenied() {
        // finish is overridden above, so this closes the editor directly only while modified is
        // false.
        DialogUtils.showMessageOK(this, getString(R.string.read_storage_denied)) { _, _ -> finish() }
    }

    fun onReadExternalStorageNeverAskAgain() {
        DialogUtils.showMessageOK(this, getString(R.string.read_storage_never_ask_again)) { _, _ -> finish() }
    }

    fun onWriteExternalStorageDenied() {
        // The user is only told; a pending request stays in savingInfoData.
        DialogUtils.showMessageOK(this, getString(R.string.write_storage_denied), null)
    }

    fun onWriteExternalStorageNeverAskAgain() {
        DialogUtils.showMessageOK(this, getString(R.string.write_storage_never_ask_again), null)
    }

    class ImageLoaderViewModel : ViewModel() {
        /**
         * Holds the loaded bitmaps; onImageLoaded uses index 0.
         */
        val loaderResult = MutableLiveData<ArrayList<Bitmap>>()

        // The frames for the loaded image, kept with it so that their ids outlive a recreated activity
        var frames: List<BaseFrame> = emptyList()

        fun loadData(fileUriString: String, preferredWidth: Int, preferredHeight: Int) {
            // Runs the load with Anko's doAsync, off the main thread.
            doAsync(MainActivityImageLoaderViewModelLoadDataClosure(this, fileUriString, preferredWidth, preferredHeight))
        }
    }

    class ImageSaverViewModel : ViewModel() {
        /**
         * Nullable so that onImageSaved can clear a result once it is handled.
         */
        val saverResult = MutableLiveData<ImageSaver.ImageSaverData?>()

        fun saveImage(context: Context, selectedFrame: BaseFrame, inputImageData: ImageLoaderData, filename: String, shareAfterSaved: Boolean) {
            // Runs the save with Anko's doAsync, off the main thread.
            doAsync(MainActivityImageSaverViewModelSaveImageClosure(this, context, selectedFrame, inputImageData, filename, shareAfterSaved))
        }
    }

    companion object {
        /**
         * Bundle keys for what onSaveInstanceState stores and onCreate reads back.
         */
        private const val KEY_MODIFIED = "modified"
        private const val KEY_SELECTED_FRAME_ID = "selectedFrameId"
        private const val KEY_SAVING_INFO = "savingInfo"
    }
}
