package com.lorvirix.axon.flask.utils

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import java.util.Locale

/** The string of that locale's resources; a null locale gives the device's. */
fun getLocalizedString(context: Context, locale: String?, resId: Int, vararg args: Any): String {
    val configuration = Configuration(context.resources.configuration)
    locale?.let { configuration.setLocale(it.toLocale()) }
    return context.createConfigurationContext(configuration).resources.getString(resId, *args)
}

/** "ja_JP" or "ja-JP" to Locale("ja", "JP"), "es" to Locale("es"). */
fun String.toLocale(): Locale = split('_', '-').let { Locale(it[0], it.getOrElse(1) { "" }) }

/** Hands each non-null value to body while the fragment's view lives. */
fun <T> Fragment.observe(liveData: LiveData<T>, body: (T) -> Unit) =
    liveData.observe(viewLifecycleOwner) { it?.let(body) }

fun getNavigator(fragment: Fragment) = Navigator(fragment)

class Navigator(private val fragment: Fragment) {

    /** Back as the back key goes: the previous screen, or out of the activity. */
    fun goBack() = fragment.requireActivity().onBackPressed()
}
