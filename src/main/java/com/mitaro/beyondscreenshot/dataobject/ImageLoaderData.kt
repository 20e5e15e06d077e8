/*
 * Parceler-annotated description of an image to load. A LoadingMode chooses the source, and the
 * object also holds either a resource id or a filename, plus a preferred width and height.
 */
package com.mitaro.beyondscreenshot.dataobject

import org.parceler.Parcel

@Parcel
class ImageLoaderData {
    var mode: LoadingMode = LoadingMode.MODE_FROM_ASSETS
        internal set
    var filename: String = ""
        internal set
    var resourceId: Int = 0
        internal set
    var preferredWidth: Int = 0
        internal set
    var preferredHeight: Int = 0
        internal set

    constructor()

    /**
     * Resource-based constructor, which leaves filename as an empty string.
     */
    constructor(
        mode: LoadingMode,
        resourceId: Int,
        preferredWidth: Int,
        preferredHeight: Int
    ) {
        this.mode = mode
        this.resourceId = resourceId

        this.preferredWidth = preferredWidth
        this.preferredHeight = preferredHeight
    }

    /**
     * Filename-based constructor, which leaves resourceId at 0.
     */
    constructor(
        mode: LoadingMode,
        filename: String,
        preferredWidth: Int,
        preferredHeight: Int
    ) {
        this.mode = mode
        this.filename = filename

        this.preferredWidth = preferredWidth
        this.preferredHeight = preferredHeight
    }

    enum class LoadingMode {
        MODE_FROM_ASSETS,
        MODE_FROM_RESOURCE,
        MODE_FROM_FILE,
        MODE_FROM_FILE_URI,
        MODE_FROM_CONTENT
    }
}
