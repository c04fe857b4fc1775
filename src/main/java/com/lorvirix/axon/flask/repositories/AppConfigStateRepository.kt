package com.lorvirix.axon.flask.repositories

import android.content.Context

/** The app's initial-flow state: initialized once the first-run language has been chosen. */
class AppConfigStateRepository(context: Context) {

    private val prefs = context.getSharedPreferences("app_config_state", Context.MODE_PRIVATE)

    val isInitialized: Boolean
        get() = prefs.getBoolean(INITIALIZED, false)

    fun init() = prefs.edit().putBoolean(INITIALIZED, true).apply()

    companion object {
        const val INITIALIZED = "initialized"
    }
}
