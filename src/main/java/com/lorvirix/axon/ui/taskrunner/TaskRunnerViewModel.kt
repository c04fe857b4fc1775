package com.lorvirix.axon.ui.taskrunner

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.utils.LocalizationUtils
import java.util.Date

/** What the submit bar shows; a null leaves that part as it is. */
data class SubmitBarActions(
    val positiveText: String?,
    val negativeText: String?,
    val positiveEnabled: Boolean?,
    val resetActionButtonListenersToDefault: Boolean?,
    val negativeVisible: Boolean,
    val negativeEnabled: Boolean?
)

/**
 * Runs a task's steps in order. stepShown gives the step to show, and null once the last one is
 * done, when the TaskResponse has been kept as the uploader's last response.
 */
class TaskRunnerViewModel(
    application: Application,
    private val task: Task,
    private val responseUploader: ResponseUploader,
    private val localizationUtils: LocalizationUtils
) : AndroidViewModel(application) {

    private val steps = task.steps.map { it.expandedObjectReference }
    private val responses = linkedMapOf<Step, StepResponse<*>?>()
    private var index = 0

    val currentStep: Step?
        get() = steps.getOrNull(index)
    val currentStepResponse: StepResponse<*>?
        get() = currentStep?.let { responses[it] }
    val taskTheme = TaskTheme(application.getColor(R.color.colorPrimary), application.getColor(R.color.black_60))
    var isEditing = false
    var stepResponseBeforeEdit: StepResponse<*>? = null
    val changeSubmitBarActionsEvent = MutableLiveData<SubmitBarActions>()
    val currentStepResponseCompleted = MutableLiveData<Boolean>()
    val stepShown = MutableLiveData<Step?>()

    init {
        showStep(0)
    }

    private fun showStep(stepIndex: Int) {
        index = stepIndex
        val step = currentStep
        if (step == null) {
            responseUploader.setLastTaskResponse(TaskResponse(responses, Date()))
        } else if (step !in responses) {
            // A consent review starts unticked, a form step with an empty response; a step that takes
            // no response (an instruction) has none.
            responses[step] = when {
                step is ImageChoiceStep -> StringStepResponse(step)
                step is ConsentReviewStep -> StepResponse(step, false)
                step.type == StepType.Form -> StepResponse<List<StepResponse<*>>>(step)
                else -> null
            }
        }
        updateCompleted()
        stepShown.value = step
    }

    /** A step without a response object (an instruction) is complete as it is. */
    private fun updateCompleted() {
        currentStepResponseCompleted.value = currentStepResponse?.let { it.response != null } ?: true
    }

    fun getTaskTitle() = task.name

    fun resetSubmitBarActions() {
        val positive = if (index == steps.lastIndex) R.string.md_step_done else R.string.md_step_next
        changeSubmitBarActionsEvent.value = SubmitBarActions(
            localizationUtils.getLocalizedString(getApplication(), positive),
            localizationUtils.getLocalizedString(getApplication(), R.string.md_step_skip),
            null, null, currentStep?.isOptional == true, true
        )
    }

    fun validateStepResponse(context: Context, stepResponse: StepResponse<*>): StepValidationResult =
        if (!stepResponse.step.isOptional && stepResponse.response == null)
            StepValidationResult.Invalid(localizationUtils.getLocalizedString(context, R.string.md_step_answer_required), stepResponse.step.id)
        else StepValidationResult.Valid

    fun markResponseAsSkipped(stepResponse: StepResponse<*>, skipped: Boolean) {
        stepResponse.skipped = skipped
    }

    /** Keeps the response; any action but ACTION_NONE then moves on to the next step. */
    fun onSaveStep(stepAction: StepAction, stepResponse: StepResponse<*>?) {
        currentStep?.let { responses[it] = stepResponse }
        updateCompleted()
        if (stepAction != StepAction.ACTION_NONE) {
            isEditing = false
            showStep(index + 1)
        }
    }

    /** Skips the current step: its response is marked as skipped and the next step shows. */
    fun checkForSkipDialog() {
        currentStepResponse?.let { markResponseAsSkipped(it, true) }
        showStep(index + 1)
    }

    fun confirmCancelEditing() {
        currentStep?.let { responses[it] = stepResponseBeforeEdit }
        isEditing = false
    }
}
