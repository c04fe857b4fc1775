package com.lorvirix.axon.utils

import android.content.Context
import com.lorvirix.axon.flask.utils.getLocalizedString

/** Strings in the locale that preferredLocale gives at the time of the call. */
class LocalizationUtils(private val preferredLocale: () -> String?) {

    fun getLocalizedString(context: Context, resId: Int) = getLocalizedString(context, preferredLocale(), resId)
}
