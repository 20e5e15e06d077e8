/*
 * Converts dp and sp sizes to pixels with TypedValue.applyDimension, using the display metrics of
 * the context from Contextor. Results are unrounded floats; at density 2.0, dpToPx(8f) returns
 * 16f, and sp also follows the user's font scale.
 */
package com.mitaro.beyondscreenshot.utils

import android.util.TypedValue

import com.mitaro.beyondscreenshot.manager.Contextor

class MeasureUtils {

    companion object {
        fun dpToPx(dpUnit: Float): Float {
            val context = Contextor.getInstance().getContext()
            val r = context.resources
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpUnit, r.displayMetrics)
        }

        fun spToPx(spUnit: Float): Float {
            val context = Contextor.getInstance().getContext()
            val r = context.resources
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spUnit, r.displayMetrics)
        }
    }
}
