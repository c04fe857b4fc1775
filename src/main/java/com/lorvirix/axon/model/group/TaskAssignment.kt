package com.lorvirix.axon.model.group

import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * The tasks that the server assigns to the account's group.
 */
class TaskAssignment(val group: ObjectId?, val tasks: List<Task>) {

    enum class TaskScheduleType {
        TaskFlowScheduleTypeOneTime,
        TaskFlowScheduleTypeScheduled,
        TaskFlowScheduleTypeAlwaysAvailable
    }
}
