package com.lorvirix.axon.managers.task

import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.toAxonResult
import com.lorvirix.cortex.model.primitives.ObjectId

class UserTaskManager(private val service: CortexService) {

    /** The account's group, known once tasks have been fetched. */
    var groupId: ObjectId? = null
        private set

    fun fetchTasks(): AxonResult<List<Task>> = when (val result = service.tasks().toAxonResult()) {
        is AxonResult.Success -> {
            groupId = result.data.group
            AxonResult.Success(result.data.tasks)
        }
        is AxonResult.Error -> result
    }
}
