/*
 * Drives ProfileViewModel against the server's account data. loadProfile builds the rows of the
 * profile screen, whose labels and date follow the preferred locale. logout and leaveStudy report
 * success, or a localized failure, through their streams. rows() is the shared step: it loads,
 * waits, then flattens each row to its title and value.
 */
package com.lorvirix.axon.flask

import com.lorvirix.axon.flask.ui.profile.ProfileViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.get

class ProfileTest : AppTest() {

    private val model by lazy { get<ProfileViewModel>() }

    private fun rows(): List<Pair<String, String?>> {
        model.loadProfile()
        await { true }
        return model.profile.value!!.map { it.title to it.value }
    }

    @Test
    fun showsTheSignedInUserThenThePublicUser() {
        get<PatientAppPreferences>().setPreferredLocale("en")
        assertEquals(
            listOf(
                "Subject ID" to "S-0042", "Username" to "ana", "Email" to "ana.lopez@example.com",
                "Phone" to "+34 600 11 12 22", "Date of birth" to "Apr 12, 1990", "Gender" to "Female", "Time zone" to "Europe/Madrid",
                "Locale" to "en", "Documents" to "View", "English" to "Language", "Log out" to null
            ),
            rows()
        )
        get<PatientAppPreferences>().setPreferredLocale("ja_JP")
        // Index 4 is the date-of-birth row; under ja_JP the same date is formatted the Japanese
        // way.
        assertEquals("1990年4月12日", rows()[4].second)

        // After logout the rows come from the public user instead: no username, phone or Log out
        // row, and a null gender.
        val loggedOut = model.logoutSuccess.record()
        model.logout()
        await { loggedOut.size == 1 }
        assertEquals(
            listOf(
                "Subject ID" to "P-0007", "Email" to "public.participant@example.com", "Gender" to null,
                "Locale" to "ja_JP", "Documents" to "View", "日本語" to "Language"
            ),
            rows()
        )
    }

    @Test
    fun leavingAndLoggingOutReportLocalizedFaults() {
        get<PatientAppPreferences>().setPreferredLocale("es")
        val left = model.leaveStudySuccess.record()
        val leaveFaults = model.leaveStudyFailure.record()
        val logoutFaults = model.logoutFailure.record()
        val loggedOut = model.logoutSuccess.record()
        // Each action is done twice. The first succeeds and the repeat fails, and the failure's
        // message is in the preferred Spanish locale.
        model.logout()
        await { loggedOut.size == 1 }
        model.logout()
        await { logoutFaults.size == 1 }
        model.leaveStudy()
        await { left.size == 1 }
        model.leaveStudy()
        await { leaveFaults.size == 1 }
        assertEquals("No se encontró este estudio.", leaveFaults[0]?.message)
        assertEquals("Tu sesión ha terminado. Vuelve a iniciar sesión.", logoutFaults[0]?.message)
    }
}
