/*
 * Lets the user pick a language from the study's locale list and confirm it with a single positive
 * button. The fragment registers observers on LanguageSelectionViewModel and renders what it
 * emits: the title, the locale list and whether the button is enabled. Taps on the list go back to
 * the view model, and the button calls processLanguageSelection. The view model then either
 * recreates the activity (first run) or navigates back.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.getNavigator
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.fragment_language_selection.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class LanguageSelectionFragment : Fragment() {

    /**
     * The view model comes from Koin, and firstRunStyle in the navigation arguments switches
     * between the first-run and settings behaviour throughout.
     */
    private val viewModel: LanguageSelectionViewModel by viewModel()
    private val args: LanguageSelectionFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_language_selection, container, false)

    /**
     * The toolbar shown here is hidden again once a selection is confirmed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        requireView().screenTitle.text = getString(R.string.choose_language)

        updateUiWithExistingStyle()
    }

    /**
     * Wires the confirm bar so it starts with only a disabled positive button.
     */
    private fun updateUiWithExistingStyle() {
        with(requireView()) {
            languagesRecyclerView.layoutManager = LinearLayoutManager(activity)
            // The tap does nothing until a list item has set selectedLocale.
            confirmActionContainer.setPositiveAction {
                if (viewModel.selectedLocale != null) {
                    viewModel.processLanguageSelection(args.firstRunStyle)
                    requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                }
            }
            confirmActionContainer.setPositiveActionDisabled()
            confirmActionContainer.getNegativeView().visibility = View.GONE

            updateConfirmationAction()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addObservers()
    }

    private fun addObservers() {
        observe(viewModel.preferredLocale, ::onPreferredLocaleIsAvailable)
        observe(viewModel.studyLocales, ::onStudyLocalesChanged)
        observe(viewModel.localeSelected, ::onSelectedLocaleChanged)
        observe(viewModel.restartInitialFlow) { requireActivity().recreate() }
        observe(viewModel.back){
            getNavigator(this).goBack()
        }
    }

    private fun onPreferredLocaleIsAvailable(existingPreferredLocale: String) {
        Log.d("***", "Existing PreferredLocale [$existingPreferredLocale] is available on LanguageSelectionFragment")
        with(requireView()) {
            // If the fragment has no context, the title text is set to null.
            screenTitle.text = this@LanguageSelectionFragment.context?.let {
                getLocalizedString(it, existingPreferredLocale, R.string.choose_language)
            }
        }
    }

    /**
     * In settings, showConfirmBar is false when the tapped locale equals the current one, so
     * reselecting the active language keeps the button disabled.
     */
    private fun onSelectedLocaleChanged(showConfirmBar: Boolean) {
        Log.d("***", "onSelectedLocaleChanged - showConfirmBar: $showConfirmBar")
        with(requireView()) {
            confirmActionContainer.setPositiveActionEnabled()

            // The first-run flow always allows confirming, even with the current locale
            when {
                args.firstRunStyle -> confirmActionContainer.setPositiveActionEnabled()
                showConfirmBar -> confirmActionContainer.setPositiveActionEnabled()
                else -> confirmActionContainer.setPositiveActionDisabled()
            }
        }
    }

    /**
     * The adapter is rebuilt on every emission with the current locale preselected, and each tap
     * is forwarded with the first-run flag.
     */
    private fun onStudyLocalesChanged(locales: List<String>) {
        with(requireView()) {
            languagesRecyclerView.adapter = LanguageAdapter(
                locales = locales,
                selectedLocale = viewModel.currentLocale
            ) { selectedLocale -> viewModel.localeSelected(selectedLocale, args.firstRunStyle) }
        }

        // Resetting the button here means any earlier selection must be tapped again before
        // confirming.
        updateConfirmationAction()
    }

    /**
     * Uses the "next" label for first run and "done" otherwise, localized into currentLocale
     * rather than the selected one, and always leaves the button disabled.
     */
    private fun updateConfirmationAction() {
        val resString = if (args.firstRunStyle)
            R.string.fragment_language_selection_style_next
        else
            R.string.fragment_language_selection_style_done

        with(requireView().confirmActionContainer) {
            setPositiveTitle(getLocalizedString(requireActivity(), viewModel.currentLocale, resString))
            setPositiveActionDisabled()
        }
    }
}
