package com.lorvirix.axon.managers.response

import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.toAxonResult
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Sends task responses in the background; each upload's progress and outcome go out both through
 * getEvents() and onto the NotificationBus.
 */
class ResponseUploader(private val service: CortexService, private val notificationBus: NotificationBus) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val events = MutableSharedFlow<TaskUploadEvent>(extraBufferCapacity = 16)
    private var lastTaskResponse: TaskResponse? = null

    fun getLastTaskResponse() = lastTaskResponse

    fun setLastTaskResponse(response: TaskResponse) {
        lastTaskResponse = response
    }

    fun getEvents(): Flow<TaskUploadEvent> = events

    fun sendResponse(task: Task, response: TaskResponse) {
        lastTaskResponse = response
        retrySendingResponse(task)
    }

    fun retrySendingResponse(task: Task) {
        val response = lastTaskResponse ?: return
        scope.launch {
            emit(TaskUploadEvent.Uploading(task.type))
            val body = mapOf(
                "endDate" to response.endDate?.time,
                "steps" to response.stepsAndResults?.map { (step, result) ->
                    mapOf("step" to step.id, "value" to result?.response)
                }
            )
            val id = task.id.stringRepresentation()
            emit(when (val result = service.sendResponse(id, body).toAxonResult()) {
                is AxonResult.Success -> TaskUploadEvent.Completed(task.type, id)
                is AxonResult.Error -> TaskUploadEvent.Error(result.fault, task.type)
            })
        }
    }

    private fun emit(event: TaskUploadEvent) {
        events.tryEmit(event)
        notificationBus.broadcast(event)
    }
}
