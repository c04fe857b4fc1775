/*
 * Runs the task, consent and upload managers against the stub server. It covers fetching the
 * group's tasks with their steps, the fault codes for refused and unreachable servers, and
 * uploading a response, with the events the uploader emits and the bus broadcasts.
 */
package com.lorvirix.axon.flask

import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import java.util.Date

class BackendTest : AppTest() {

    /**
     * Casts, so a failed fetch makes the test fail with a ClassCastException rather than an
     * assertion.
     */
    private fun tasks() = (get<UserTaskManager>().fetchTasks() as AxonResult.Success).data

    /**
     * Gives the fault's code, or null when the error carries no fault.
     */
    private fun faultOf(result: AxonResult<*>) = (result as AxonResult.Error).fault?.code

    @Test
    fun fetchesTheGroupsTasksWithTheirSteps() {
        val manager = get<UserTaskManager>()
        val eligibility = tasks().first()
        assertEquals("6067c63c15252401006e775a", manager.groupId?.stringRepresentation())
        val steps = eligibility.steps.map { it.expandedObjectReference }
        assertEquals("instruction.png", (steps[0] as InstructionStep).file?.filename)
        assertEquals(listOf("Yes", "No"), (steps[1] as ImageChoiceStep).imageChoices.map { it.value })
    }

    @Test
    fun refusedAndUnreachableServersGiveFaults() {
        // An empty client key is refused with kNoClientKey; an unknown environment gives
        // kUnknownHost.
        useServer(app.getString(R.string.environment), "")
        assertEquals("kNoClientKey", faultOf(get<UserTaskManager>().fetchTasks()))
        useServer("unknown-environment", "key")
        assertEquals("kUnknownHost", faultOf(get<MdAxon>().getConsentDocumentForTask(ObjectId("1"))))
    }

    @Test
    fun uploadsAResponseAndReportsItsOutcome() {
        val uploader = get<ResponseUploader>()
        val busEvents = broadcasts()
        val consent = tasks().single { it.name == "Consent" }
        val axon = get<MdAxon>()
        assertEquals("kNotFound", faultOf(axon.getConsentDocumentForTask(consent.id)))

        val response = TaskResponse(emptyMap(), Date())
        val completed = runBlocking {
            // Started undispatched so it is already collecting before sendResponse runs; it waits
            // for the first event past Uploading.
            val outcome = async(start = CoroutineStart.UNDISPATCHED) { uploader.getEvents().first { it !is TaskUploadEvent.Uploading } }
            uploader.sendResponse(consent, response)
            withTimeout(20_000) { outcome.await() }
        }
        assertEquals(consent.id.stringRepresentation(), (completed as TaskUploadEvent.Completed).taskId)
        // The bus is checked on its own: it must receive exactly Uploading, then Completed.
        await { busEvents.size == 2 }
        assertTrue(busEvents[0] is TaskUploadEvent.Uploading && busEvents[1] is TaskUploadEvent.Completed)
        assertEquals(response, uploader.getLastTaskResponse())
        // After the upload, a fresh fetch reports the task completed, and its consent document,
        // missing before, can now be loaded.
        assertTrue(tasks().single { it.name == "Consent" }.isCompleted)
        assertTrue(axon.getConsentDocumentForTask(consent.id) is AxonResult.Success)

        // A copy with an id the server does not know: retrying it adds two more broadcasts, the
        // last an Error with kNotFound.
        val unknown = consent.copy(id = ObjectId("unknown"))
        uploader.retrySendingResponse(unknown)
        await { busEvents.size == 4 }
        assertEquals("kNotFound", (busEvents[3] as TaskUploadEvent.Error).fault?.code)
    }
}
