package com.mitaro.beyondscreenshot.datamodel

/**
 * Holds one frame's name, frame string, width, height, icons and screenshot area, all defaulting
 * to null or zero.
 */
data class FrameDataDao(
        var name: String?   = null,
        var frame: String?  = null,
        var width: Int      = 0,
        var height: Int     = 0,
        var icon: IconDataDao?  = null,
        var screenshot_area: ScreenshotAreaDao? = null
)
