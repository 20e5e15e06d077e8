package com.mitaro.beyondscreenshot.datamodel

/**
 * Four corner points with no defaults, so all four must be supplied.
 */
data class ScreenshotAreaDao(
        var top_left: PointDao,
        var top_right: PointDao,
        var bottom_left: PointDao,
        var bottom_right: PointDao
)
