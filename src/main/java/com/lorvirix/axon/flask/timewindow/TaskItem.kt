package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

/** One row of the task list. */
data class TaskItem(val task: Task, val type: TaskItemType)

enum class TaskItemType { AVAILABLE, AVAILABLE_TIME_RESTRICTED, UPCOMING, COMPLETED, EXPIRED }

/** The groups of the task list, in the order that they show. */
enum class TaskItemCategory { AVAILABLE, UPCOMING, COMPLETED, EXPIRED }
