package com.lorvirix.axon.model

import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.model.Fault

sealed class TaskUploadEvent(val taskType: TaskType) {
    class Uploading(taskType: TaskType) : TaskUploadEvent(taskType)
    class Completed(taskType: TaskType, val taskId: String) : TaskUploadEvent(taskType)
    class Error(val fault: Fault?, taskType: TaskType) : TaskUploadEvent(taskType)
}
