package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task

class TaskClassifier {

    /**
     * A window that has not begun makes a task upcoming; else an always-available task is
     * available; else completion counts, then a window that has closed makes it expired.
     */
    fun classifyTaskList(tasks: List<Task>, now: Long = System.currentTimeMillis()): Map<TaskItemCategory, List<Task>> =
        tasks.groupBy { task ->
            val window = task.windows?.firstOrNull()
            when {
                (window?.start ?: Long.MIN_VALUE) > now -> TaskItemCategory.UPCOMING
                task.scheduleType == TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable -> TaskItemCategory.AVAILABLE
                task.isCompleted -> TaskItemCategory.COMPLETED
                (window?.end ?: Long.MAX_VALUE) <= now -> TaskItemCategory.EXPIRED
                else -> TaskItemCategory.AVAILABLE
            }
        }
}
