package com.lorvirix.axon.model.task

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.step.Step
import com.lorvirix.cortex.model.ObjectReference
import com.lorvirix.cortex.model.primitives.ObjectId

data class Task(
    val id: ObjectId,
    val name: String?,
    val type: TaskType,
    val taskState: TaskState,
    val scheduleType: TaskAssignment.TaskScheduleType,
    val steps: List<ObjectReference<Step>>,
    var isCompleted: Boolean,
    /** The times, in epoch milliseconds, at which the task is open; each may leave an end open. */
    val windows: List<TaskWindow>?
)

data class TaskWindow(val start: Long?, val end: Long?)

enum class TaskState { TaskStateReady, TaskStateNotReady, TaskStateCompleted }

enum class TaskType { Eligibility, Consent, Authentication, Survey, PredefinedActiveTask }
