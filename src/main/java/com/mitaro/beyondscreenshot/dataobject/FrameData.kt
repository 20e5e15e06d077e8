/*
 * Mutable holder for a frame's size, position, area rectangle and drop-shadow level, with
 * defaults.
 */
package com.mitaro.beyondscreenshot.dataobject

import android.graphics.PointF
import android.graphics.RectF

class FrameData {
    var frameSize: Float = 0.9f
    var framePosition = PointF(0.5f, 0.5f)
    var frameArea = RectF()
    var frameDropShadowLevel = 1.0f
}
