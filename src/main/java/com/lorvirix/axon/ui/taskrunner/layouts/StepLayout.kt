package com.lorvirix.axon.ui.taskrunner.layouts

import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.cortex.model.primitives.ObjectId

/** A view that shows one step and reports its response changes. */
interface StepLayout {
    fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean = true)
    fun setStepCallback(stepCallback: StepCallback)
}

interface StepCallback {
    fun notifyResponseChange(stepResponse: StepResponse<*>)
}

/** A step view inside a form, whose fields can be marked as wrong. */
interface FormSubStep {
    fun resetErrorFieldsColors()
    fun markErrorFields(stepId: ObjectId)
}

enum class StepAction { ACTION_NONE, ACTION_NEXT, ACTION_SAVE }
