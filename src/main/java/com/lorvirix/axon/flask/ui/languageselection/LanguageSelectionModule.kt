/*
 * Registers LanguageSelectionViewModel with Koin so LanguageSelectionFragment's by viewModel() can
 * create it.
 */
package com.lorvirix.axon.flask.ui.languageselection

import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.event.NotificationBus
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val languageSelectionModule = module {
    // The five dependencies are resolved from the Koin graph in the constructor's parameter order.
    viewModel {
        LanguageSelectionViewModel(
            get<PatientAppPreferences>(),
            get<LocalizationRepository>(),
            get<NotificationBus>(),
            get<StudyRepository>(),
            get<AppConfigStateRepository>()
        )
    }
}
