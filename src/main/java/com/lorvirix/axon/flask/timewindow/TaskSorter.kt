package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

class TaskSorter {

    /** Categories in their order; in each, tasks by schedule type, then by when their window opens. */
    fun sortTaskByScheduleAssignment(tasks: Map<TaskItemCategory, List<Task>>): Map<TaskItemCategory, List<Task>> =
        tasks.toSortedMap().mapValues { (_, categoryTasks) ->
            categoryTasks.sortedWith(compareBy({ it.scheduleType }, { it.windows?.firstOrNull()?.start ?: 0L }))
        }
}
