package com.mitaro.beyondscreenshot.datamodel

/**
 * Holds four optional icon strings and is open for subclassing.
 */
open class IconDataDao(
        var title: String?      = null,
        var normal: String?     = null,
        var selected: String?   = null,
        var unselected: String? = null
)
