/*
 * Runs the three task list stages on plain Task objects, without Android. TaskClassifier
 * classifies at a given time, TaskSorter orders by schedule assignment and TaskTransformer maps
 * the result to items; the test checks the item type that each task ends with.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.model.task.TaskWindow
import com.lorvirix.cortex.model.primitives.ObjectId
import org.junit.Assert.assertEquals
import org.junit.Test

class TimeWindowTest {

    /**
     * listOfNotNull turns a null window into a task with no windows at all.
     */
    private fun task(name: String, schedule: TaskScheduleType, completed: Boolean, window: TaskWindow?) = Task(
        ObjectId(name), name, TaskType.Survey, TaskState.TaskStateReady, schedule, emptyList(), completed, listOfNotNull(window)
    )

    @Test
    fun closedWindowsExpireButAlwaysAvailableTasksStay() {
        // The window 0 to 500 is closed at now = 1000. The uncompleted scheduled task expires, the
        // completed one shows as completed, and the completed always-available task stays as
        // time-restricted. The task with no window is available and sorted first.
        val closed = TaskWindow(0, 500)
        val tasks = listOf(
            task("missed", TaskScheduleType.TaskFlowScheduleTypeScheduled, false, closed),
            task("done", TaskScheduleType.TaskFlowScheduleTypeScheduled, true, closed),
            task("always", TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable, true, closed),
            task("open", TaskScheduleType.TaskFlowScheduleTypeOneTime, false, null)
        )
        val classified = TaskClassifier().classifyTaskList(tasks, now = 1000)
        val items = TaskTransformer().mapTaskToBaseItems(TaskSorter().sortTaskByScheduleAssignment(classified))
        assertEquals(
            listOf(
                "open" to TaskItemType.AVAILABLE, "always" to TaskItemType.AVAILABLE_TIME_RESTRICTED,
                "done" to TaskItemType.COMPLETED, "missed" to TaskItemType.EXPIRED
            ),
            items.map { it.task.name to it.type }
        )
    }
}
