package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

class TaskTransformer {

    /** An available task whose window closes is AVAILABLE_TIME_RESTRICTED. */
    fun mapTaskToBaseItems(tasks: Map<TaskItemCategory, List<Task>>): List<TaskItem> =
        tasks.flatMap { (category, categoryTasks) ->
            categoryTasks.map { task ->
                val type = when {
                    category != TaskItemCategory.AVAILABLE -> TaskItemType.valueOf(category.name)
                    task.windows?.firstOrNull()?.end != null -> TaskItemType.AVAILABLE_TIME_RESTRICTED
                    else -> TaskItemType.AVAILABLE
                }
                TaskItem(task, type)
            }
        }
}
