package com.lorvirix.axon.managers.localization

import android.content.Context
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.cortex.model.Fault

class LocalizationHelper(private val context: Context) {

    /**
     * Gives the fault the message of its code (string fault_<code>) in the locale; a code without
     * such a string keeps the server's message.
     */
    fun localizeFault(fault: Fault, locale: String?): Fault {
        val resId = context.resources.getIdentifier("fault_${fault.code}", "string", context.packageName)
        return if (resId == 0) fault else fault.copy(message = getLocalizedString(context, locale, resId))
    }
}
