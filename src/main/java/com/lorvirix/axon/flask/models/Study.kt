package com.lorvirix.axon.flask.models

data class Study(
    val name: String?,
    val locales: List<String>?,
    val displayConfig: DisplayConfig?,
    val configuration: StudyConfiguration?
)

/** Which account fields the profile shows, and whether the language can be changed. */
data class DisplayConfig(
    val showAccountSubjectNumber: Boolean,
    val showAccountUsername: Boolean,
    val showAccountEmail: Boolean,
    val showAccountDob: Boolean,
    val showAccountGender: Boolean,
    val showAccountTimeZone: Boolean,
    val showAccountLocale: Boolean,
    val showAccountName: Boolean,
    val showAccountMobile: Boolean,
    val showLanguageSelector: Boolean
)
