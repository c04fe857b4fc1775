/*
 * Gives callers one place to fetch tasks, consent documents and upload events, running the fetches
 * on the IO dispatcher. fetchTasks keeps the raw fetched list in tasksList, then clones,
 * classifies and sorts it into a map keyed by category. getPreliminaryTask, isAuthTaskPending and
 * isAuthTaskCompleted read only that cached list, so before the first successful fetch they return
 * null or false. Responses are sent or retried through ResponseUploader, whose events callers can
 * collect as a Flow.
 */
package com.lorvirix.axon.flask.repositories

import android.content.Context
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.timewindow.TaskClassifier
import com.lorvirix.axon.flask.timewindow.TaskItemCategory
import com.lorvirix.axon.flask.timewindow.TaskSorter
import com.lorvirix.axon.flask.timewindow.TasksCloner
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class TasksRepository constructor(
    private val context: Context,
    private val axon: MdAxon,
    private val taskManager: UserTaskManager,
    private val taskSorter: TaskSorter,
    private val responseUploader: ResponseUploader,
    private val taskClassifier: TaskClassifier,
    private val tasksCloner: TasksCloner,
    private val localizationHelper: LocalizationHelper,
    private val localizationUtils: LocalizationUtils
) {
    companion object {
        const val TAG = "TasksRepository"
    }

    /**
     * Replaced only when a fetch succeeds with non-null data; an error or null data leaves the
     * previous contents in place.
     */
    private val tasksList = ArrayList<Task>()

    /**
     * Null when the task manager has no group ID.
     */
    val groupId: String?
        get() = taskManager.groupId?.stringRepresentation()

    var lastTask: Task? = null

    suspend fun fetchConsentDocument(taskId: String): AxonResult<SignedConsentInfo> = withContext(Dispatchers.IO) {
        axon.getConsentDocumentForTask(ObjectId(taskId))
    }

    suspend fun fetchTasks(): AxonResult<Map<TaskItemCategory, List<Task>>> = withContext(Dispatchers.IO) {
        when (val fetchResult = taskManager.fetchTasks()) {
            is AxonResult.Success<List<Task>> -> {
                // The raw list is cached before cloning, so tasksList never holds the clones that
                // appear in the returned map.
                val classifiedTaskList = fetchResult.data?.run {
                    tasksList.clear()
                    tasksList.addAll(this)
                    val clonedTaskList = tasksCloner.cloneNeededTasks(this)
                    val classifiedTaskList = taskClassifier.classifyTaskList(clonedTaskList)
                    taskSorter.sortTaskByScheduleAssignment(classifiedTaskList)
                }

                // A success with null data becomes an empty map, not an error.
                AxonResult.Success(classifiedTaskList ?: mutableMapOf())
            }
            is AxonResult.Error -> AxonResult.Error(fetchResult.fault)
        }
    }

    /**
     * Read from the uploader each time it is accessed, not cached.
     */
    val lastTaskResult get() = responseUploader.getLastTaskResponse()

    /**
     * Returns a task only when exactly one task is ready and it is of type Eligibility, Consent or
     * Authentication. For example, with two ready tasks the result is null even if one is a
     * consent task.
     */
    fun getPreliminaryTask(): Task? = tasksList.filter {
        it.taskState == TaskState.TaskStateReady
    }.let {
        when {
            it.size == 1 -> {
                val task = it[0]
                if (task.type == TaskType.Eligibility || task.type == TaskType.Consent || task.type == TaskType.Authentication) {
                    task
                } else {
                    null
                }
            }
            else -> null
        }
    }

    fun getResponseUploaderEvents(): Flow<TaskUploadEvent> = responseUploader.getEvents()

    /**
     * True if any Authentication task is not completed. With several Authentication tasks in
     * different states, this and isAuthTaskCompleted can both be true; with none, both are false.
     */
    fun isAuthTaskPending(): Boolean {
        for(task in tasksList){
            if(task.type == TaskType.Authentication && !task.isCompleted){
                return true
            }
        }
        return false
    }

    fun isAuthTaskCompleted(): Boolean {
        for(task in tasksList){
            if(task.type == TaskType.Authentication && task.isCompleted){
                return true
            }
        }
        return false
    }

    //region -- response --


    fun uploadTaskResponse(task: Task, taskResponse: TaskResponse?) {
        // A non-null response is sent for the task; a null response asks the uploader to retry
        // sending for that task instead.
        taskResponse?.let { responseData ->
            responseUploader.sendResponse(task, responseData)
        } ?: responseUploader.retrySendingResponse(task)
    }
    //endregion
}
