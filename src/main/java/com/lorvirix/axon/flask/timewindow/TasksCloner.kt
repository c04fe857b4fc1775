package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

class TasksCloner {

    /** A task with several windows becomes one copy for each window, holding only that window. */
    fun cloneNeededTasks(tasks: List<Task>): List<Task> = tasks.flatMap { task ->
        task.windows?.takeIf { it.size > 1 }?.map { task.copy(windows = listOf(it)) } ?: listOf(task)
    }
}
