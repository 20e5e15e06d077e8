/*
 * A TextView that is always clickable and keeps both its text and its selected state across save
 * and restore. Saving bundles the parent's state with isSelected into InstanceState and wraps it
 * with Parceler. Restoring unwraps it, restores the parent state first, then reapplies the
 * selection.
 */
package com.mitaro.beyondscreenshot.view

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.TextView

import org.parceler.Parcel
import org.parceler.Parcels

class ClickableTextView : TextView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private fun init() {
        isClickable = true
        // freezesText makes the TextView save its text in its own instance state, which travels
        // inside superInstanceState.
        freezesText = true
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superInstanceState = super.onSaveInstanceState()
        val ss = InstanceState(superInstanceState, isSelected)
        return Parcels.wrap(ss)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The state is expected to be the wrapper produced by onSaveInstanceState, holding an
        // InstanceState.
        val ss = Parcels.unwrap<InstanceState>(state)
        super.onRestoreInstanceState(ss.superInstanceState)
        isSelected = ss.isSelected
    }

    /**
     * The empty constructor is used by the generated reader, which creates the object and then
     * fills its fields.
     */
    @Parcel
    class InstanceState {
        /**
         * The wrapper class reads and writes these two properties by name through reflection.
         * Renaming either one breaks save and restore.
         */
        var superInstanceState: Parcelable? = null
            internal set
        var isSelected: Boolean = false
            internal set

        constructor() {}

        constructor(superInstanceState: Parcelable?, isSelected: Boolean) {
            this.superInstanceState = superInstanceState
            this.isSelected = isSelected
        }
    }
}
