/*
 * Initializes the Contextor singleton with the application context once at process start, and
 * holds the mock screenshot asset path.
 */
package com.mitaro.beyondscreenshot

import android.app.Application

import com.mitaro.beyondscreenshot.manager.Contextor

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Contextor.getInstance().init(applicationContext)
    }

    companion object {
        val MOCK_SS_ASSET_FILE = "screenshots/mockss_note10plus_01.jpg"
    }
}
