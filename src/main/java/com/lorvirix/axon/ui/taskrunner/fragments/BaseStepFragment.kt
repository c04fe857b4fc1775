/*
 * Base fragment for task-runner steps; every screen of a task shares one TaskRunnerViewModel that
 * holds the current step and its response. In onViewCreated the fragment finds the submit bar and
 * watches whether the response is complete. It then either sets up only the submit bar, for step
 * types that build their own content, or also initialises a StepLayout. Each response change is
 * saved at once with ACTION_NONE. The positive button validates the response, stamps its end date
 * and saves it with NEXT or SAVE. The negative button hides the keyboard and hands skipping over
 * to the view model.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.FormSubStep
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.ui.taskrunner.layouts.StepCallback
import com.lorvirix.axon.ui.taskrunner.layouts.StepLayout
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import java.util.Date

open class BaseStepFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId),
    StepCallback {

    val viewModel: TaskRunnerViewModel by sharedViewModel()
    val localizationUtils: LocalizationUtils by inject()

    /**
     * Both fields stay null until onViewCreated, and every use is a safe call; if a layout has no
     * layout_submit_bar, all submit-bar actions quietly do nothing.
     */
    private var submitBar: SubmitBar? = null
    private var inputMethodManager: InputMethodManager? = null

    /**
     * Does nothing when there is no current step. The submit bar is set up before the view is
     * initialised, and an existing response is saved again right away.
     */
    private fun initStepView(stepView: StepLayout) {
        viewModel.currentStep?.let { step ->
            val stepResponse = viewModel.currentStepResponse
            initSubmitBar()
            stepView.setStepCallback(this)
            stepView.initialize(step, stepResponse, viewModel.taskTheme)
            stepResponse?.let { notifyResponseChange(it) }
            if (viewModel.isEditing) {
                // When editing, a copy is kept rather than the live response, so that later
                // changes to the current response are a separate object from this snapshot.
                viewModel.stepResponseBeforeEdit = stepResponse?.copy()
            }
        }
    }

    private fun initSubmitBar() {
        submitBar?.setNegativeTitle(localizationUtils.getLocalizedString(requireContext(), R.string.md_step_skip))
        setSubmitBarViewsActionsListeners()
        // Registered with viewLifecycleOwner, so events stop once the view is destroyed.
        viewModel.changeSubmitBarActionsEvent.observe(viewLifecycleOwner) { event ->
            initSubmitBarActionValues(event.positiveText, event.negativeText)
            // A false or null positiveEnabled leaves the button as it was; disabling only comes
            // from the currentStepResponseCompleted observer.
            if (event.positiveEnabled == true) {
                setPositiveButtonEnabled(true)
            }
            if (event.resetActionButtonListenersToDefault == true) {
                setSubmitBarViewsActionsListeners()
            }
            setNegativeButtonVisibility(event.negativeVisible)
            submitBar?.setNegativeActionEnabled(event.negativeEnabled == true)
        }
        // Called after the observer is attached, so whatever reset event this triggers reaches it.
        viewModel.resetSubmitBarActions()
    }

    private fun initSubmitBarActionValues(positiveText: String?, negativeText: String?) {
        submitBar?.setPositiveTitle(positiveText)
        submitBar?.setNegativeTitle(negativeText)
    }


    private fun onCancelEditPressed() {
        viewModel.confirmCancelEditing()
    }

    /**
     * Showing the button also reattaches the skip handler; hiding it leaves the handler in place.
     */
    private fun setNegativeButtonVisibility(visible: Boolean) {
        if (visible) {
            submitBar?.setNegativeAction { onNegativePressed() }
            submitBar?.getNegativeView()?.visibility = View.VISIBLE
        } else {
            submitBar?.getNegativeView()?.visibility = View.GONE
        }
    }

    private fun setPositiveButtonEnabled(enable: Boolean) {
        if (enable) {
            submitBar?.setPositiveActionEnabled()
        } else {
            submitBar?.setPositiveActionDisabled()
        }
    }

    private fun setSubmitBarViewsActionsListeners() {
        viewModel.currentStep?.let { step ->
            submitBar?.let {
                // The positive action checks isEditing when tapped, not when attached, so a change
                // in edit mode picks SAVE or NEXT without setting the listener again.
                it.setPositiveAction {
                    if (viewModel.isEditing) {
                        onPositivePressed(StepAction.ACTION_SAVE)
                    } else {
                        onPositivePressed(StepAction.ACTION_NEXT)
                    }
                }
                // Only optional steps show the negative (skip) button by default.
                setNegativeButtonVisibility(step.isOptional)
            }
        }
    }

    /**
     * Old error colours are cleared first. A missing response counts as valid and returns true.
     */
    private fun validateStepResponse(): Boolean {
        val stepView = view
        if (stepView is FormSubStep) {
            stepView.resetErrorFieldsColors()
        }

        viewModel.currentStepResponse?.let { currentStepResponse ->
            val validationResult = viewModel.validateStepResponse(requireContext(), currentStepResponse)
            when (validationResult) {
                is StepValidationResult.Valid -> {
                }
                is StepValidationResult.Invalid -> {
                    Toast.makeText(context, validationResult.errorMsg, Toast.LENGTH_SHORT).show()
                    if (stepView is FormSubStep) {
                        stepView.markErrorFields(validationResult.stepId)
                    } else if (viewModel.currentStep is ImageCaptureStep) {
                        submitBar?.setPositiveActionDisabled()
                    }
                    return false
                }
            }
        }

        return true
    }

    fun initTaskTitleView(taskTitle: TextView?) {
        val taskTitleValue = viewModel.getTaskTitle()
        if (taskTitleValue != null) {
            taskTitle?.visibility = View.VISIBLE
            // The title is rendered as HTML. A null title leaves the view's visibility unchanged,
            // so a hidden view stays hidden.
            taskTitle?.text = HtmlCompat.fromHtml(taskTitleValue, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    override fun notifyResponseChange(stepResponse: StepResponse<*>) {
        // Any edit clears the skipped flag before the save, so a step that was skipped and then
        // answered is not stored as skipped.
        viewModel.markResponseAsSkipped(stepResponse, false)
        viewModel.onSaveStep(StepAction.ACTION_NONE, stepResponse)
    }

    open fun onNegativePressed() {
        inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
        viewModel.checkForSkipDialog()
    }

    open fun onPositivePressed(stepAction: StepAction) {
        if (validateStepResponse()) {
            inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
            // The end date is set only after validation passes. An invalid tap changes nothing but
            // the error display.
            viewModel.currentStepResponse?.endDate = Date()
            viewModel.onSaveStep(stepAction, viewModel.currentStepResponse)
            // The edit snapshot is dropped only after the save call.
            viewModel.stepResponseBeforeEdit = null
            submitBar?.clearActions()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lookups must come before initSubmitBar below, or its safe calls would see null and
        // attach nothing.
        submitBar = view.findViewById(R.id.layout_submit_bar)
        inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Completion state enables and disables the positive button both ways, unlike change
        // events, which can only enable it.
        viewModel.currentStepResponseCompleted.observe(viewLifecycleOwner) {
            setPositiveButtonEnabled(it)
        }
        val contentLayout = view.findViewById<View>(R.id.stepView)
        val currentStep = viewModel.currentStep
        // These step types manage their own content view instead of a StepLayout
        if (listOf(
                StepType.Form,
                StepType.Location,
                StepType.ImageChoice,
                StepType.ValuePicker,
                StepType.GoogleFitPermissions,
                StepType.ReviewStep
            ).contains(currentStep?.type)
        ) {
            // This mirrors initStepView without a StepLayout to initialise and without a task
            // title.
            initSubmitBar()
            viewModel.currentStepResponse?.let { notifyResponseChange(it) }
            if (viewModel.isEditing) {
                viewModel.stepResponseBeforeEdit = viewModel.currentStepResponse?.copy()
            }
        } else if (contentLayout is StepLayout) {
            initStepView(contentLayout)
            initTaskTitleView(view.findViewById(R.id.taskTitle))
        } else if (view is StepLayout) {
            initStepView(view)
            initTaskTitleView(view.findViewById(R.id.taskTitle))
        }
    }
}
