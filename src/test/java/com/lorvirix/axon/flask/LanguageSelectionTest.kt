/*
 * Drives the language screen of NavActivity on a first run and on a later visit. It checks the
 * list shown, when the confirm action is enabled, what is saved locally and on the server, and the
 * broadcast sent.
 */
package com.lorvirix.axon.flask

import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionViewModel
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

class LanguageSelectionTest : AppTest() {

    private lateinit var controller: ActivityController<NavActivity>

    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)

    /**
     * Measures and lays out the list at 1000 by 1000 px by hand, so its children exist to be read
     * and clicked.
     */
    private fun languages() = view<RecyclerView>(R.id.languagesRecyclerView).run {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 1000)
        (0 until childCount).map { getChildAt(it) as TextView }
    }

    private fun open() {
        controller = Robolectric.buildActivity(NavActivity::class.java).setup()
        // The languages are not there at once; waiting until rows appear keeps the later indexes
        // valid.
        await { languages().isNotEmpty() }
    }

    @Test
    fun theFirstRunChoiceIsSavedReportedAndRestartsTheFlow() {
        val broadcasts = broadcasts()
        open()
        assertEquals("Choose your language", view<TextView>(R.id.screenTitle).text)
        assertEquals(listOf("English", "Español"), languages().map { it.text })
        val confirm = view<TextView>(R.id.positiveAction)
        assertEquals("Next", confirm.text)
        // With nothing chosen on a first run, Next is disabled, and a click on it must not move
        // the flow on: the toolbar stays visible.
        assertFalse(confirm.isEnabled)
        confirm.performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.toolbar).visibility)

        languages()[1].performClick()
        await { confirm.isEnabled }
        confirm.performClick()
        // Polls the server's user until its locale is es, then checks the local preference, the
        // single LOCALE_CHANGE broadcast and that the app config has been initialized.
        await { get<CortexService>().currentUser().execute().body()?.locale == "es" }
        assertEquals("es", get<PatientAppPreferences>().getPreferredLocale())
        assertEquals(listOf(LanguageSelectionViewModel.LOCALE_CHANGE), broadcasts)
        assertTrue(get<AppConfigStateRepository>().isInitialized)
        // The flow restarts in Spanish, so the action and title texts switch to the Spanish
        // strings.
        await { view<TextView>(R.id.positiveAction).text == "Listo" }
        assertEquals("Elige tu idioma", view<TextView>(R.id.screenTitle).text)
    }

    @Test
    fun laterOnlyAnotherLanguageCanBeConfirmedAndTheScreenIsLeft() {
        // A saved locale and an initialized config make this a later visit rather than a first
        // run; Spanish, the second row, starts selected.
        get<PatientAppPreferences>().setPreferredLocale("es")
        get<AppConfigStateRepository>().init()
        open()
        val confirm = view<TextView>(R.id.positiveAction)
        assertEquals(listOf(false, true), languages().map { it.isSelected })
        // Tapping the language already saved leaves confirm disabled; await { true } just lets the
        // looper run once before the check.
        languages()[1].performClick()
        await { true }
        assertFalse(confirm.isEnabled)
        languages()[0].performClick()
        await { confirm.isEnabled }
        confirm.performClick()
        // Confirming another language closes the activity and stores en.
        await { controller.get().isFinishing }
        assertEquals("en", get<PatientAppPreferences>().getPreferredLocale())
    }
}
