/*
 * Builds the rows of a patient profile screen from the study's display settings and the current
 * user's data, and runs the leave-study and logout requests. loadProfile calls the row builders in
 * a fixed order, and each builder returns null to skip its row when there is no study, its display
 * flag is not true, or the user field it needs is absent. Row click lambdas fire SingleLiveEvent
 * signals that the screen observes. leaveStudy and logout run in viewModelScope and post either a
 * success event or a fault localized to the preferred locale.
 */
package com.lorvirix.axon.flask.ui.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.cortex.model.Fault
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val dateFormatFactory: DateTimeFormatFactory,
    private val phoneNumberUtil: PhoneNumberUtil,
    private val preferences: PatientAppPreferences,
    private val localizationHelper: LocalizationHelper

) : AndroidViewModel(context) {
    /**
     * Ordered rows for the screen; each loadProfile call replaces the whole list through postValue
     * rather than changing it in place.
     */
    val profile = MutableLiveData<MutableList<ProfileRow>>()
    val leaveStudySuccess = SingleLiveEvent<Unit>()
    /**
     * The failure events carry the fault already localized by postFaultTo, so observers can show
     * its text directly.
     */
    val leaveStudyFailure = SingleLiveEvent<Fault>()
    val logoutSuccess = SingleLiveEvent<Unit>()
    val logoutFailure = SingleLiveEvent<Fault>()

    /**
     * Click signals, set through value from the row lambdas built in loadProfile.
     */
    val logout = SingleLiveEvent<Unit>()
    val leave = SingleLiveEvent<Unit>()
    val changeLanguage = SingleLiveEvent<Unit>()
    val documents = SingleLiveEvent<Unit>()

    /**
     * Resolves text against the app's preferred locale, not the device locale, so the profile
     * follows the language the user picked.
     */
    fun getLocalizedString(stringId: Int) : String {
        return getLocalizedString(context, preferences.getPreferredLocale(), stringId)
    }
    fun getLocalizedString(stringId: Int, vararg args: Any ) : String {
        return getLocalizedString(context, preferences.getPreferredLocale(), stringId, *args)
    }

    /**
     * Throws IllegalStateException with this message when the repository holds no configuration,
     * so call it only once a configuration has been loaded.
     */
    fun getStudyConfiguration(): StudyConfiguration {
        return checkNotNull(studyRepository.studyConfiguration) { "studyConfiguration cannot be null." }
    }

    /**
     * A number without a leading + is read as national for the device's default country, then
     * shown in international form; with a US default, "2015550123" becomes "+1 201-555-0123".
     */
    private fun formatPhoneNumber(phoneNumber: String) = try {
        phoneNumberUtil.format(
                phoneNumberUtil.parse(
                        phoneNumber, Locale.getDefault().country
                ), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
        )
    } catch (_: NumberParseException) {
        // Text that cannot be parsed is shown unchanged instead of failing the whole profile.
        phoneNumber
    }


    /**
     * postValue lets this run from the coroutine without switching threads; the fault is localized
     * before observers receive it.
     */
    private fun postFaultTo(liveEvent: SingleLiveEvent<Fault>, fault: Fault) {
        liveEvent.postValue(localizationHelper.localizeFault(fault, preferences.getPreferredLocale()))
    }


    fun leaveStudy() {
        viewModelScope.launch {
            // A null result means the request succeeded; any other value is the fault to report.
            studyRepository.leaveStudy().let { fault ->
                if (fault == null) {
                    leaveStudySuccess.postValue(Unit)
                } else {
                    postFaultTo(leaveStudyFailure, fault)
                }
            }
        }
    }

    fun loadProfile() {
        // Read once, so the logout row depends on the user at the start of the build.
        val me = userRepository.currentUser

        // Rows appear in the order they are added, and a null from a builder simply leaves that
        // row out.
        profile.postValue(mutableListOf<ProfileRow>().apply {
            buildSubjectIdRow()?.let { add(it) }
            buildUserNameRow()?.let { add(it) }
            buildEmailRow()?.let { add(it) }
            buildPhoneNumberRow()?.let { add(it) }
            buildDobRow()?.let { add(it) }
            buildGenderRow()?.let { add(it) }
            buildTzRow()?.let { add(it) }
            buildLocaleRow()?.let { add(it) }
            // The documents row does not depend on any display flag.
            add(ProfileRow(getLocalizedString(R.string.fragment_profile_documents), getLocalizedString(R.string.consent_complete_button_label_view)
                    , R.drawable.ic_document, { documents.value = Unit }))
            if(preferences.displayLanguageSelector) {
                // The label is the language named in itself, for example a German preferred locale
                // gives "Deutsch"; with no preferred locale it is an empty string.
                val locale = preferences.getPreferredLocale()?.toLocale()
                add(ProfileRow(locale?.getDisplayLanguage(locale)?.capitalize() ?: "", getLocalizedString(R.string.fragment_profile_language)
                        , R.drawable.ic_globe, { changeLanguage.value = Unit}))
            }
            // Only a signed-in current user gets a logout row; a session with only a public user
            // has none.
            if(me != null) {
                add(ProfileRow(getLocalizedString(R.string.fragment_profile_logout), null, R.drawable.ic_signout, { logout.value = Unit }))
            }
        })
    }

    private fun buildDobRow(): ProfileRow? {
        // Only a locale equal to Locale.JAPAN (ja_JP) uses the LONG style; a plain "ja" locale or
        // any other locale gets MEDIUM.
        val dateFormat = { it : String ->
            val userLocale = preferences.getPreferredLocale()?.toLocale()

            val style = when(userLocale) {
                Locale.JAPAN -> FormatStyle.LONG
                else -> FormatStyle.MEDIUM
            }

            dateFormatFactory.formatDateOnlyFromResponse(style, it )
        }

        // Null when there is no study, showAccountDob is not true, there is no current user, or
        // the user has no dob.
        return studyRepository.study?.run {
            if(displayConfig?.showAccountDob == true) {
                userRepository.currentUser?.run {
                    dob?.run { ProfileRow(getLocalizedString(R.string.fragment_profile_dob), dateFormat(this)) }
                } } else null } }

    private fun buildEmailRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountEmail == true) {
                // Falls back to the public user's email when no one is signed in, so the row can
                // appear before login.
                val email = userRepository.currentUser?.email ?: userRepository.publicUser?.email
                email?.run { ProfileRow(getLocalizedString(R.string.login_email_hint_text), email) }
            }else null }
    }

    private fun buildGenderRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountGender == true) {
                val gender = userRepository.currentUser?.gender
                // Unlike the other user rows, this row is added even when gender is null, with a
                // null value.
                ProfileRow(getLocalizedString(R.string.fragment_profile_gender), gender?.name )
            } else null }
    }

    private fun buildLocaleRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountLocale == true) {
                // Shows the stored preferred locale value as is, which may be null, rather than a
                // display name.
                ProfileRow(getLocalizedString(R.string.fragment_profile_locale), preferences.getPreferredLocale() )
            } else null }
    }

    private fun buildNameRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountName == true) {
                userRepository.currentUser?.run {
                    ProfileRow(getLocalizedString(R.string.fragment_profile_name)
                            , when {
                        firstName == null && lastName != null -> getLocalizedString(R.string.fragment_profile_user_name, "", lastName )
                        lastName == null && firstName != null -> getLocalizedString(R.string.fragment_profile_user_name, firstName, "" )
                        else -> getLocalizedString(R.string.fragment_profile_user_name, firstName!!, lastName!!) }) }
            } else null }
    }

    private fun buildTzRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountTimeZone == true) {
                userRepository.currentUser?.run {
                    // Null when the current user has no time zone, so no empty row is shown.
                    tz?.run { ProfileRow(getLocalizedString(R.string.fragment_profile_timezone), tz ) }
                } } else null } }

    private fun buildPhoneNumberRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountMobile == true) {
                userRepository.currentUser?.run {
                    // The stored number goes through formatPhoneNumber, so unparsable values still
                    // appear raw.
                    mobile?.run { ProfileRow(getLocalizedString(R.string.fragment_profile_phone), formatPhoneNumber(mobile) ) }
                } } else null } }

    private fun buildUserNameRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountUsername == true) {
                userRepository.currentUser?.run {
                    // Null when the current user has no username.
                    username?.run { ProfileRow(getLocalizedString(R.string.fragment_profile_username), username ) }
                } } else null } }

    private fun buildSubjectIdRow(): ProfileRow? {
        return studyRepository.study?.run {
            if(displayConfig?.showAccountSubjectNumber == true) {
                // When a current user exists but has no subjectId, the public user is not
                // consulted and the row is skipped.
                if(userRepository.currentUser != null) {
                    userRepository.currentUser?.run {
                        subjectId?.run { ProfileRow(getLocalizedString(R.string.fragment_profile_subject_id), subjectId) }
                    }
                }else{
                    userRepository.publicUser?.run {
                        subjectId?.run { ProfileRow(getLocalizedString(R.string.fragment_profile_subject_id), subjectId) }
                    }
                }
            }
            else null }
    }


    fun logout() {
        viewModelScope.launch {
            userRepository.logout().let { fault ->
                if (fault == null) {
                    // The site locale check is reset only after a successful logout, and before
                    // the success event is posted.
                    userRepository.resetSiteLocaleCheck()
                    logoutSuccess.postValue(Unit)
                } else {
                    postFaultTo(logoutFailure, fault)
                }
            }
        }
    }

}
