package com.mitaro.beyondscreenshot.datamodel

/**
 * A float point that defaults to (0, 0), used for the screenshot area corners.
 */
data class PointDao(
        var x: Float = 0f,
        var y: Float = 0f
)
