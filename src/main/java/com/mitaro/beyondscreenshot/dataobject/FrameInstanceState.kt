/*
 * Parceler-annotated holder that pairs a parent Parcelable state with a frame id, both settable
 * only within the module.
 */
package com.mitaro.beyondscreenshot.dataobject

import android.os.Parcelable

import org.parceler.Parcel

@Parcel
class FrameInstanceState (
    superInstanceState: Parcelable? = null,
    frameId: Int = 0
) {
    var superInstanceState: Parcelable? = superInstanceState
        internal set
    var frameId: Int = frameId
        internal set

    /**
     * Two states are equal whenever their frame ids match, even if their super states differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is FrameInstanceState) return false
        return other.frameId == frameId
    }

    override fun hashCode(): Int = frameId
}
