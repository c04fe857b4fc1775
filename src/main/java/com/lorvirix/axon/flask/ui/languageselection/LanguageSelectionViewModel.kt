/*
 * Holds the locale picker's state: the saved preferred locale, the sorted study locales and the
 * user's pending choice. Construction reads both lists and posts them for the fragment.
 * localeSelected records a tap and signals whether confirming is allowed. processLanguageSelection
 * saves and reports the choice, broadcasts LOCALE_CHANGE, then signals a restart or a return.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.launch

class LanguageSelectionViewModel constructor(
    private val preferences: PatientAppPreferences,
    private val localizationRepository: LocalizationRepository,
    private val notificationBus: NotificationBus,
    private val studyRepository: StudyRepository,
    private val configStateRepository: AppConfigStateRepository
) : ViewModel() {

    /**
     * Captured once at construction and not updated by processLanguageSelection, so later
     * comparisons use that snapshot.
     */
    var currentLocale: String? = null
    /**
     * Stays null until a list item is tapped.
     */
    var selectedLocale: String? = null

    val studyLocales = MutableLiveData<List<String>>()
    val preferredLocale = SingleLiveEvent<String>()
    val localeSelected = SingleLiveEvent<Boolean>()
    val restartInitialFlow = SingleLiveEvent<Unit>()
    val back = SingleLiveEvent<Unit>()

    init {
        fetchSupportedLocales()
    }

    private fun fetchSupportedLocales() {
        currentLocale = preferences.getPreferredLocale()
        preferredLocale.postValue(preferences.getPreferredLocale())
        // Natural string order, so ["fr", "de", "en"] becomes ["de", "en", "fr"].
        studyLocales.postValue(studyRepository.getPreferredLocaleList().sortedBy { it })
    }

    private fun updateLocale() {
        notificationBus.broadcast(LOCALE_CHANGE)
    }

    fun localeSelected(selectedLocale: String, firstRun: Boolean) {
        this.selectedLocale = selectedLocale
        Log.d(TAG, "firstRun: $firstRun")
        Log.d(TAG, "selectedLocale: $selectedLocale currentLocale: $currentLocale")
        // First run always allows confirming. Otherwise, picking "en" while currentLocale is "en"
        // posts false and any other locale posts true.
        if (firstRun) {
            localeSelected.postValue(true)
        } else {
            if (selectedLocale == currentLocale)
                localeSelected.postValue(false)
            else
                localeSelected.postValue(true)
        }
    }

    fun processLanguageSelection(isFirstRun: Boolean) {
        // With no selection, saving and reporting are skipped, but the broadcast and navigation
        // below still happen.
        selectedLocale?.let {
            preferences.setPreferredLocale(it)
            preferredLocale.postValue(preferences.getPreferredLocale())
            // The report runs in viewModelScope, so it is cancelled if this view model is cleared
            // first.
            viewModelScope.launch {
                localizationRepository.reportPreferredLocale(it)
            }
        }
        updateLocale()
        // configStateRepository.init() runs before the restart signal that makes the fragment
        // recreate the activity.
        if (isFirstRun) {
            configStateRepository.init()
            restartInitialFlow.postValue(Unit)
        } else
            back.postValue(Unit)
    }

    companion object {
        /**
         * Key passed to NotificationBus.broadcast when the language is confirmed.
         */
        const val LOCALE_CHANGE = "LOCALE_CHANGE"
        const val TAG = "LangSelectionViewModel"
    }
}
