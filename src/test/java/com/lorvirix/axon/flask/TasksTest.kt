/*
 * Checks TasksViewModel against the server's task data. It covers how the task list is loaded,
 * ordered and counted, how the preliminary task is launched, and how each result given to
 * handleActivityResult moves the model on. finish() replaces a task run with no UI: it stores a
 * response in ResponseUploader, launches the task, then reports request code 11 with RESULT_OK. A
 * study that was left and a server that can't be reached each surface as events on the model's
 * streams.
 */
package com.lorvirix.axon.flask

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.timewindow.TaskItemType.AVAILABLE
import com.lorvirix.axon.flask.timewindow.TaskItemType.AVAILABLE_TIME_RESTRICTED
import com.lorvirix.axon.flask.timewindow.TaskItemType.COMPLETED
import com.lorvirix.axon.flask.timewindow.TaskItemType.UPCOMING
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.task.TaskType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import java.io.File
import java.util.Date

class TasksTest : AppTest() {

    /**
     * Waits until a first list is published; a null value means nothing has loaded yet.
     */
    private fun loaded() = get<TasksViewModel>().also { model -> await { model.baseTasksItemsList.value != null } }

    private fun TasksViewModel.items() = baseTasksItemsList.value!!.map { it.task.name to it.type }

    /**
     * Picks by task type, so where several tasks share a type, the first listed is used.
     */
    private fun TasksViewModel.task(type: TaskType) = baseTasksItemsList.value!!.first { it.task.type == type }.task

    /**
     * The default response has an empty result map and the current Date.
     */
    private fun TasksViewModel.finish(type: TaskType, response: TaskResponse = TaskResponse(emptyMap(), Date())) {
        get<ResponseUploader>().setLastTaskResponse(response)
        launchTask(task(type))
        handleActivityResult(11, RESULT_OK, null)
    }

    @Test
    fun loadsTheTasksAndLaunchesThePreliminaryOne() {
        val model = get<TasksViewModel>()
        val launches = model.launchTask.record()
        await { model.baseTasksItemsList.value != null }
        // Available tasks come first, then time-restricted, upcoming and completed. The weekly
        // survey appears twice, once open and once upcoming.
        assertEquals(
            listOf(
                "Eligibility" to AVAILABLE, "Consent" to AVAILABLE, "Weekly survey" to AVAILABLE_TIME_RESTRICTED,
                "Weekly survey" to UPCOMING, "Daily diary" to UPCOMING, "Create your account" to COMPLETED
            ),
            model.items()
        )
        // 3 matches the two AVAILABLE items plus the time-restricted survey.
        assertEquals(3, model.availableTasksCount.value)
        // Loading alone launches exactly one task, Eligibility, which lastTask then holds.
        assertEquals(1, launches.size)
        assertEquals("Eligibility", model.lastTask?.name)
    }

    @Test
    fun downloadsTheFilesThatTheStepsName() {
        get<TasksViewModel>()
        val file = File(AxonSessionInfo.getGeneralOutputDirectory(app, "61a0e1f0a1b2c3d4e5f60102"), "choice_no.png")
        // Compares lengths with the served source file, so the wait ends only when the whole file
        // is written.
        await { file.length() == File("stubs/files/choice_no.png").length() }
    }

    @Test
    fun aStudyThatIsGoneIsNotFound() {
        // The study is left before the model exists, so the model's first load finds it gone. This
        // gives one studyNotFound and one unexpectedError event.
        runBlocking { get<StudyRepository>().leaveStudy() }
        val model = get<TasksViewModel>()
        val notFound = model.studyNotFound.record()
        val unexpected = model.unexpectedError.record()
        await { notFound.size == 1 && unexpected.size == 1 }
    }

    @Test
    fun anUnreachableServerShowsTheNoNetworkMessage() {
        useServer("unknown-environment", "key")
        val model = get<TasksViewModel>()
        val errors = model.serverError.record()
        val messages = model.message.record()
        await { errors == listOf(10001) }
        assertEquals(listOf(app.getString(R.string.main_no_network_task)), messages)
    }

    @Test
    fun showsCachedTasksUntilARefresh() {
        val model = loaded()
        val notFound = model.studyNotFound.record()
        runBlocking { get<StudyRepository>().leaveStudy() }
        // onStart keeps showing the cached list: it finishes reloading without a studyNotFound
        // event. Only fetchTasks(true) reaches the left study and reports it.
        model.onStart()
        await { model.reloading.value == false }
        assertEquals(listOf<Unit>(), notFound)
        model.fetchTasks(true)
        await { notFound.size == 1 }
    }

    @Test
    fun uploadsAFinishedTaskAndRefreshes() {
        val model = loaded()
        // The second recorded list leaves Eligibility out; a later list shows it completed.
        val lists = model.baseTasksItemsList.record()
        model.finish(TaskType.Eligibility)
        await { lists.size == 2 }
        assertTrue(lists[1]!!.none { it.task.name == "Eligibility" })
        await { "Eligibility" to COMPLETED in model.items() }
    }

    @Test
    fun showsTheGroupsMessageOnceNoTaskIsAvailable() {
        val model = loaded()
        val messages = model.showSuccessModelDialog.record()
        // Eligibility, Consent and the first survey are the available tasks. Once all three are
        // completed, the model shows the success dialog with the second group message.
        for (type in listOf(TaskType.Eligibility, TaskType.Consent, TaskType.Survey)) {
            val name = model.task(type).name
            model.finish(type)
            await { name to COMPLETED in model.items() }
        }
        await { messages.isNotEmpty() }
        assertEquals(app.getString(R.string.fragment_tasks_success_modal_group_message_two), messages.last())
    }

    @Test
    fun handlesTheOtherResults() {
        val model = loaded()
        val logins = model.launchLogin.record()
        val retries = model.retrySignUp.record()
        val reloads = model.reloading.record()
        val launches = model.launchTask.record()
        // Requests 23 and 25 carry an error extra and together give one launchLogin and one
        // retrySignUp. A cancelled request 11 offers the preliminary task again.
        model.handleActivityResult(23, RESULT_OK, Intent().putExtra("extra_error_key", 1).putExtra("extras_server_error_source", 10003))
        model.handleActivityResult(25, RESULT_OK, Intent().putExtra("extra_error_key", 1))
        model.handleActivityResult(11, RESULT_CANCELED, null)
        // the load's launch, then the preliminary task offered again
        await { launches.size == 2 }
        assertEquals(1, logins.size)
        assertEquals(1, retries.size)
        // Request 24 with RESULT_OK makes the model reload.
        model.handleActivityResult(24, RESULT_OK, null)
        await { reloads.contains(true) }
    }
}
