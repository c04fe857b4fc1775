package com.lorvirix.axon.flask.utils.appprefs

import android.content.Context

class PatientAppPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("patient_app", Context.MODE_PRIVATE)

    fun getPreferredLocale(): String? = prefs.getString(PREFERRED_LOCALE, null)

    fun setPreferredLocale(locale: String) = prefs.edit().putString(PREFERRED_LOCALE, locale).apply()

    fun setEmail(email: String?) = prefs.edit().putString(EMAIL, email).apply()

    val wasLoggedIn: Boolean
        get() = prefs.getBoolean(WAS_LOGGED_IN, false)

    fun setWasLoggedIn(wasLoggedIn: Boolean) = prefs.edit().putBoolean(WAS_LOGGED_IN, wasLoggedIn).apply()

    var currentStudyName: String?
        get() = prefs.getString(CURRENT_STUDY_NAME, null)
        set(value) = prefs.edit().putString(CURRENT_STUDY_NAME, value).apply()

    var displayLanguageSelector: Boolean
        get() = prefs.getBoolean(DISPLAY_LANGUAGE_SELECTOR, false)
        set(value) = prefs.edit().putBoolean(DISPLAY_LANGUAGE_SELECTOR, value).apply()

    companion object {
        const val PREFERRED_LOCALE = "preferred_locale"
        const val EMAIL = "email"
        const val WAS_LOGGED_IN = "was_logged_in"
        const val CURRENT_STUDY_NAME = "current_study_name"
        const val DISPLAY_LANGUAGE_SELECTOR = "display_language_selector"
    }
}
