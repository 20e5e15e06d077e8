/*
 * Checks that the data of a pending save, wrapped with Parceler, and a menu item's selected flag
 * both come back intact after a round trip through an Android Parcel under Robolectric.
 * throughParcel does the write-and-read. The test first compares each field of the unwrapped
 * SavingInfoData, then saves one ClickableTextView's state and restores it into a fresh view.
 */
package com.mitaro.beyondscreenshot.dataobject

import android.os.Parcel
import android.os.Parcelable

import com.mitaro.beyondscreenshot.view.ClickableTextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.parceler.Parcels
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeepStateTest {

    // As the system keeps an activity's state across the death of its process
    private fun throughParcel(state: Parcelable): Parcelable {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(state, 0)
            // Writing leaves the position at the end of the data, so it must be rewound before
            // reading.
            parcel.setDataPosition(0)
            // The test class's loader is used to find the Parcelable's class on read, and !! fails
            // the test if nothing comes back.
            return parcel.readParcelable(javaClass.classLoader)!!
        } finally {
            // Runs even when reading throws, so the parcel always goes back to the pool.
            parcel.recycle()
        }
    }

    @Test
    fun pendingSaveAndMenuItemSelectionSurviveAParcel() {
        val input = ImageLoaderData(ImageLoaderData.LoadingMode.MODE_FROM_CONTENT, "content://media/1", 0, 0)
        val saving = SavingInfoData(FrameInstanceState(frameId = 7), input, "out.jpg", true)

        // Parcels.wrap yields a Parcelable that throughParcel can write, and unwrap turns the read
        // copy back into a SavingInfoData.
        val restored = Parcels.unwrap<SavingInfoData>(throughParcel(Parcels.wrap(saving)))

        assertEquals(7, restored.instanceState.frameId)
        assertEquals(ImageLoaderData.LoadingMode.MODE_FROM_CONTENT, restored.inputImage.mode)
        assertEquals("content://media/1", restored.inputImage.filename)
        assertEquals("out.jpg", restored.outputFilename)
        assertTrue(restored.isShareAfterSaved)

        val context = RuntimeEnvironment.getApplication()
        val item = ClickableTextView(context)
        item.isSelected = true
        val restoredItem = ClickableTextView(context)
        // The fresh view starts unselected, so the later true can only come from the restored
        // state.
        assertFalse(restoredItem.isSelected)
        restoredItem.onRestoreInstanceState(throughParcel(item.onSaveInstanceState()!!))
        assertTrue(restoredItem.isSelected)
    }
}
