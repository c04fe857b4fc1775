package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step
import com.lorvirix.cortex.model.primitives.ObjectId
import java.util.Date

open class StepResponse<T>(val step: Step, var response: T? = null, var endDate: Date? = null) {

    var skipped = false

    fun copy() = StepResponse(step, response, endDate).also { it.skipped = skipped }
}

class StringStepResponse(step: Step, response: String? = null) : StepResponse<String>(step, response)

/** The responses of a run, each step with its response (null for a step that takes none). */
class TaskResponse(val stepsAndResults: Map<Step, StepResponse<*>?>?, var endDate: Date?)

sealed class StepValidationResult {
    object Valid : StepValidationResult()
    class Invalid(val errorMsg: String, val stepId: ObjectId) : StepValidationResult()
}
