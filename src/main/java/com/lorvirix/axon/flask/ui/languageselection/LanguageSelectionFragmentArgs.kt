package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle
import androidx.navigation.NavArgs

/** firstRunStyle: the screen of the first start, before any language was chosen. */
data class LanguageSelectionFragmentArgs(val firstRunStyle: Boolean) : NavArgs {

    fun toBundle() = Bundle().apply { putBoolean(FIRST_RUN_STYLE, firstRunStyle) }

    companion object {
        const val FIRST_RUN_STYLE = "firstRunStyle"

        @JvmStatic
        fun fromBundle(bundle: Bundle) = LanguageSelectionFragmentArgs(bundle.getBoolean(FIRST_RUN_STYLE))
    }
}
