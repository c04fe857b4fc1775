/*
 * Drives the task list screen. It loads tasks from the repository, turns them into TaskItem rows
 * through TaskTransformer, and publishes rows, progress and errors through LiveData fields the UI
 * observes. A finished task comes back through handleActivityResult, which reads credentials or
 * consent answers from its result, removes the task from the cached map and starts an upload.
 * Upload progress, completion and failure arrive later through the notification bus registered in
 * init, and lead to a refresh, the login flow, the consent document or a success dialog. The
 * cached map, lastTaskType and lastTaskId are shared by these paths, and showTasks reads the
 * fields that onTaskResponseUploaded sets.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.timewindow.TaskItemCategory
import com.lorvirix.axon.flask.timewindow.TaskItemType
import com.lorvirix.axon.flask.timewindow.TaskTransformer
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.invalidUserSession
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Dependencies come in through the constructor, and every coroutine here runs in viewModelScope,
 * so pending loads and uploads started here stop when the ViewModel is cleared.
 */
class TasksViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val tasksRepository: TasksRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences,
    private val taskFormatter: TaskTransformer,
    private val notificationBus: NotificationBus

) : AndroidViewModel(context) {

    /**
     * Object ids compared with lastTaskId and tasksRepository.groupId in showTasks. Each has a UAT
     * twin, and both ids of a pair sit in the same branch, so either environment gives the same
     * result.
     */
    companion object {
        const val TAG = "TasksViewModel"
        const val FAIM_TF = "60492f996d081e01002a99ae"
        const val CAREGIVER_PIN = "60903c9f5918ea01008e3231"
        const val CAREGIVER_PASSCODE = "6006f10cfa995801001fda50"
        const val AGE_THIRTEEN_SEVENTEEN = "6067c0af8424720100eb8b3f"
        const val AGE_EIGHTEEN_PLUS = "6067c63c15252401006e775a"
        const val AGE_EIGHT_TWELVE = "6067b7c89c470201001d83ce"
        const val AGE_SIX = "6067b77a8a51200100ca1939"
        const val AGE_SEVEN = "60d2bc184213f30100b26ee8"

        // UAT environment ids.

        const val FAIM_TF_UAT = "60c0dafa1143be0100501f8f"
        const val CAREGIVER_PIN_UAT = "60c0dafb1143be01005020ee"
        const val CAREGIVER_PASSCODE_UAT = "60c0daf51143be010050174c"
        const val AGE_THIRTEEN_SEVENTEEN_UAT = "60c0daf91143be0100501dcf"
        const val AGE_EIGHTEEN_PLUS_UAT = "60c0daf91143be0100501de1"
        const val AGE_EIGHT_TWELVE_UAT = "60c0daf91143be0100501dbd"
        const val AGE_SIX_UAT = "60c0daf91143be0100501dab"
        const val AGE_SEVEN_UAT = "60dc72964213f3010076eb38"

    }

    /**
     * Carries the id of the task whose consent document was fetched after its upload completed.
     */
    val consentLauncher = SingleLiveEvent<ObjectId>()

    // region LiveData
    val message = SingleLiveEvent<String>()
    val unexpectedError = SingleLiveEvent<Unit>()
    /**
     * Carries numeric codes: 10001 for a network failure while loading, and 10000, 10002 or 10003
     * from upload failures.
     */
    val serverError = SingleLiveEvent<Int?>()
    val studyNotFound = SingleLiveEvent<Unit>()
    val showUploadProgress = SingleLiveEvent<Boolean>()
    /**
     * A MutableLiveData rather than a SingleLiveEvent, so the last loading text is delivered again
     * to a new observer.
     */
    val showProgress = MutableLiveData<String>()
    val hideProgress = SingleLiveEvent<Unit>()
    val reloading = SingleLiveEvent<Boolean>()
    val launchLogin = SingleLiveEvent<Unit>()
    val retrySignUp = SingleLiveEvent<Unit>()
    val clockTick = SingleLiveEvent<Unit>()
    val formErrorNotification = SingleLiveEvent<String?>()
    val baseTasksItemsList = MutableLiveData<List<TaskItem>>()
    val emptyTaskList = MutableLiveData<Unit>()
    val launchTask = SingleLiveEvent<Unit>()
    val disableWarning = SingleLiveEvent<Unit>()
    val availableTasksCount = MutableLiveData<Int>()
    val launchInitialConfigScreen = SingleLiveEvent<Unit>()
    val showSuccessModelDialog = SingleLiveEvent<String?>()
    val refreshLocale = SingleLiveEvent<Boolean>()

    // endregion
    private var enteredEmail: String? = null
    /**
     * enteredEmail and enteredPassword are read from an Authentication task result. The password
     * is only written to the repository once that upload completes.
     */
    private var enteredPassword: String? = null
    /**
     * lastTaskId and lastTaskType are set by a completed upload. They are cleared after a success
     * dialog or on upload failure, and showTasks reads them to decide on the dialog.
     */
    private var lastTaskId: String? = null
    private var lastTaskType: TaskType? = null
    /**
     * Holds the current fetch. fetchTasks cancels it before starting another, and onStart checks
     * whether it is still running.
     */
    private var loadingTasksJob: Job? = null
    private var numberOfAvailableTask: Int = 0

    /**
     * Completed and Error are matched before the general TaskUploadEvent branch, which treats any
     * other upload event as progress.
     */
    init {
        viewModelScope.launch {
            // Upload progress and results arrive through the notification bus
            notificationBus.add(this@TasksViewModel) { notification ->
                when (notification) {
                    is TaskUploadEvent.Completed -> onTaskResponseUploaded(notification)
                    is TaskUploadEvent.Error -> onTaskResponseUploadFailed(notification)
                    is TaskUploadEvent -> onUploadingTaskResponse(notification)
                }
            }
        }
        viewModelScope.launch {
            refreshLocale.postValue(true)
        }

        // Loading starts at construction, so a first onStart usually finds loadingTasksJob active
        // and only shows the loading text.
        fetchData()
    }
    /**
     * Tasks grouped by category. Null means not loaded yet or dropped for a refresh, and
     * fetchTasks(false) reuses it when set.
     */
    private var tasks: Map<TaskItemCategory, List<Task>>? = null
    /**
     * Flattens all categories in map order; null until the first load succeeds.
     */
    val availableTasks: List<Task>?
        get() = tasks?.flatMap { it.value }

    /**
     * Set when a consent review step was accepted; after the upload the consent document is fetched and shown.
     */
    private var completedConsentIsShowing = false

    /**
     * Reads and writes go through the repository, and setLastTask is the writer.
     */
    val lastTask: Task?
        get() = tasksRepository.lastTask

    val lastTaskResult: TaskResponse?
        get() = tasksRepository.lastTaskResult

    val preferredLocale: String?
        get() = preferences.getPreferredLocale()

    /**
     * Throws IllegalStateException when the repository has no configuration.
     */
    val studyConfiguration: StudyConfiguration
        get() = studyRepository.studyConfiguration ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * A non-OK result, for any request code, only offers the preliminary task. For example,
     * request code 24 with a cancelled result leaves completedConsentIsShowing set.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            showPreliminaryTask()
        } else {
            when (requestCode) {
                // The task request code carries a finished task. Its result is inspected by task type
                // and then always uploaded, even when the repository has no last task.
                NavActivity.TASK_REQUEST_CODE -> {
                    val task = tasksRepository.lastTask
                    val taskResult = tasksRepository.lastTaskResult
                    if (task != null) {
                        when (task.type) {
                            // Answers come from the steps whose c_account_map is "password" or
                            // "email". The email is saved now, and the password is kept until the
                            // upload completes.
                            TaskType.Authentication -> {
                                enteredPassword = getSubmittedStepAnswer(task, taskResult, "password")
                                enteredEmail = getSubmittedStepAnswer(task, taskResult, "email")
                                preferences.setEmail(enteredEmail)
                            }
                            TaskType.Consent -> {
                                if (taskResult != null) {
                                    // Checks each ConsentReviewStep answer. True sets
                                    // completedConsentIsShowing, while false or null stamps
                                    // endDate with the current time. With one accepted and one
                                    // rejected review step, both happen.
                                    val stepsAndResults = taskResult.stepsAndResults?.toMutableMap()
                                    val reviewConsentIterator = stepsAndResults?.filterKeys { it is ConsentReviewStep }?.values?.iterator()
                                    // A rejected consent review ends the task result.
                                    reviewConsentIterator?.forEach {
                                        if (it?.response == true) {
                                            completedConsentIsShowing = true
                                        } else {
                                            taskResult.endDate = Date()
                                        }
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                    Log.d(TAG, ">>> handleActivityResult task id ${task?.id?.stringRepresentation()}")
                    uploadTaskResponse(task, taskResult)
                }
                // Acts only when extra_error_key is 1. A missing extras_server_error_source
                // defaults to 10000 and reaches the else branch, which uploads the last task
                // again.
                23 -> {
                    val origin = data?.getIntExtra("extra_error_key", 0)
                    if (data != null && origin == 1) {
                        when (data.getIntExtra("extras_server_error_source", 10000)) {
                            10001 -> {
                                // Not a refresh, so a cached map is shown again without a network
                                // call.
                                fetchTasks()
                            }
                            10003 -> {
                                launchLoginScreen()
                            }
                            else -> {
                                val lastTask = tasksRepository.lastTask
                                // Reads the class property, which comes from the repository like
                                // lastTask above.
                                val lastTaskResult = lastTaskResult
                                if (lastTask != null) {
                                    when (lastTask.type) {
                                        TaskType.Authentication -> {
                                            uploadTaskResponse(lastTask, lastTaskResult)
                                        }
                                        else -> {
                                            uploadTaskResponse(lastTask, lastTaskResult)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "Error unexpected action: $origin")
                    }
                }
                24 -> {
                    // Clears the consent flag first, so the refresh's next upload no longer takes
                    // the consent document path.
                    completedConsentIsShowing = false
                    refreshTasks()
                }
                25 -> {
                    // A missing intent or extra counts as action 3.
                    when (val action = data?.getIntExtra("extra_error_key", 3) ?: 3) {
                        1 -> {
                            hideProgress.postValue(Unit)
                            retrySignUp.postValue(Unit)
                        }
                        3 -> {
                            // Refetches only when the last task was Authentication; otherwise the
                            // progress is just hidden.
                            if (this.lastTask?.type == TaskType.Authentication) {
                                fetchTasks()
                            } else
                                hideProgress.postValue(Unit)
                        }
                        else -> {
                            Log.e(TAG, "Error unexpected action: $action")
                        }
                    }
                }
                else -> Log.e(TAG, "Error unexpected requestCode: $requestCode")
            }
        }
    }

    /**
     * Launches the preliminary task when there is one and the user has never logged in.
     **/
    private fun showPreliminaryTask() {
        // Runs after every non-OK activity result, and after each successful load that does not
        // launch login.
        val task = tasksRepository.getPreliminaryTask()
        if (task != null && !userRepository.hasBeenLoggedIn()) {
            launchTask(task)
        }
    }

    /**
     * Finds the step whose c_account_map equals answerType, then scans every result value, each
     * cast to a list of StepResponse, for a response to that step's id. It returns the first match
     * as text, or null when nothing matches or there is no result. For example, step X mapped to
     * "email" with a StepResponse for X holding typed text returns that text.
     */
    private fun getSubmittedStepAnswer(task: Task, taskResult: TaskResponse?, answerType: String): String? {
        task.steps.forEach { reference ->
            val expandReference = reference.expandedObjectReference
            val answerFormat = expandReference.stringValueWithPropertyName("c_account_map")

            if (answerFormat == answerType) {
                val stepId = expandReference.id.stringRepresentation()
                taskResult?.stepsAndResults?.values?.forEach {
                    val stepResponse = it?.response as List<StepResponse<*>>
                    stepResponse.forEach { resultStepResponse ->
                        val stepIdResult = resultStepResponse.step.id.stringRepresentation()
                        if (stepIdResult == stepId) {
                            return resultStepResponse.response.toString()
                        }
                    }
                }
            }
        }
        return null
    }

    fun fetchAssets() {
        // Shows no progress; only a false result is reported, as unexpectedError.
        viewModelScope.launch {
            if (!studyRepository.fetchAssets()) {
                unexpectedError.postValue(Unit)
            }
        }
    }

    fun fetchData() {
        fetchTasks()
        fetchAssets()
    }


    fun fetchTasks(refresh: Boolean = false) {
        // A refresh drops the cache and posts reloading. Without a refresh, a cached map is shown
        // at once and no fetch starts.
        if (refresh) {
            tasks = null
            reloading.postValue(true)
        } else {
            if (tasks != null) {
                showTasks(taskFormatter.mapTaskToBaseItems(tasks!!).toMutableList())
                return
            } else {
                showProgress(R.string.main_loading_data)
            }
        }

        // Only the newest fetch may publish. isActive is checked after the suspend call, so a
        // cancelled job that still returns posts nothing.
        loadingTasksJob?.cancel()

        loadingTasksJob = viewModelScope.launch {
            val tasks = tasksRepository.fetchTasks()
            if (isActive) {
                when (tasks) {
                    is AxonResult.Success -> onTasksLoaded(tasks.data)
                    is AxonResult.Error -> onTasksLoadFault(tasks.fault)
                }
            }
        }
    }

    /**
     * A fault reported as an invalid user session posts nothing here. A null fault reaches
     * unexpectedError, and kNotFound leaves the progress shown.
     */
    private fun onTasksLoadFault(fault: Fault?) {
        if (fault?.invalidUserSession() != true) {
            if (fault?.code == "kNotFound") {
                studyNotFound.postValue(Unit)
            } else if (fault?.code == "kUnknownHost") {
                message.postValue(getLocalizedString(context, preferences.getPreferredLocale(), R.string.main_no_network_task))
                hideProgress.postValue(Unit)
                serverError.postValue(10001)
            } else {
                unexpectedError.postValue(Unit)
            }
        }
    }

    // Publishes the task items and, once no task is left, the group's success message.
    private fun showTasks(items: MutableList<TaskItem>) {
        // The available count covers AVAILABLE and AVAILABLE_TIME_RESTRICTED rows only.
        baseTasksItemsList.postValue(items)
        reloading.postValue(false)
        val availableAndRestrictedTasks = mutableListOf<TaskItem>()
            for (task: TaskItem in items) {
                if (task.type == TaskItemType.AVAILABLE_TIME_RESTRICTED || task.type == TaskItemType.AVAILABLE) {
                    availableAndRestrictedTasks.add(task)
                }
            }
        numberOfAvailableTask = availableAndRestrictedTasks.size
        availableTasksCount.postValue(availableAndRestrictedTasks.size)

        // A dialog needs a completed non-Authentication upload, zero available rows, and a last
        // task that is not a caregiver PIN or passcode in either environment. For example, a
        // survey finished in the AGE_EIGHTEEN_PLUS group with 0 rows left shows message two. In
        // groups not listed, no dialog shows and the fields stay set.
        if (this.lastTaskType != null && numberOfAvailableTask == 0 && this.lastTaskType != TaskType.Authentication &&
            ((lastTaskId != CAREGIVER_PIN && lastTaskId != CAREGIVER_PASSCODE) &&
                    (lastTaskId != CAREGIVER_PIN_UAT && lastTaskId != CAREGIVER_PASSCODE_UAT))) {

            when (tasksRepository.groupId) {
                AGE_THIRTEEN_SEVENTEEN_UAT, AGE_THIRTEEN_SEVENTEEN -> {
                    // In this group only the FAIM_TF task leads to message two; every other task
                    // gives message one.
                    if (this.lastTaskId == FAIM_TF || this.lastTaskId == FAIM_TF_UAT) {
                    showSuccessPopup2()
                    this.lastTaskType = null
                    this.lastTaskId = null
                } else {
                    showSuccessPopup1()
                    this.lastTaskType = null
                    this.lastTaskId = null
                }
                }
                AGE_EIGHTEEN_PLUS_UAT, AGE_EIGHTEEN_PLUS ->{
                // Clearing the fields in each branch keeps the next refresh from showing the
                // dialog again.
                showSuccessPopup2()
                this.lastTaskType = null
                this.lastTaskId = null
            }
                AGE_EIGHT_TWELVE_UAT, AGE_EIGHT_TWELVE ,
                AGE_SIX_UAT,AGE_SIX,
                AGE_SEVEN_UAT,AGE_SEVEN  -> {
                showSuccessPopup1()
                this.lastTaskType = null
                this.lastTaskId = null
            }
            }
        }
    }

    private fun onTasksLoaded(fetchedTasks: Map<TaskItemCategory, List<Task>>) {
        // Login is launched only when the repository reports the auth task as both completed and
        // pending.
        if (tasksRepository.isAuthTaskCompleted() && tasksRepository.isAuthTaskPending()){
            launchLogin.postValue(Unit)
        } else {
            showPreliminaryTask()
        }
        // The cache is stored before rendering, so a later fetchTasks(false) shows these same
        // tasks.
        tasks = fetchedTasks
        showTasks(taskFormatter.mapTaskToBaseItems(fetchedTasks).toMutableList())
    }


    fun launchTask(task: Task){
        // The repository's last task is set before the events are posted, so observers launching
        // the task read the new one.
        setLastTask(task)
        launchTask.postValue(Unit)
        disableWarning.postValue(Unit)
    }

    private fun onUploadingTaskResponse(response: TaskUploadEvent) {
        Log.d(TAG, "onUploadingTaskResponse $response")
        // Surveys and predefined active tasks use the upload progress indicator; other types show
        // the uploading text instead.
        if (response.taskType == TaskType.Survey || response.taskType == TaskType.PredefinedActiveTask) {
            showUploadProgress.postValue(true)
        } else showProgress(R.string.main_uploading_response)
    }

    fun setLastTask(task: Task?){
        tasksRepository.lastTask = task
    }

    /**
     * Saves the email answered in the last task, when there is one, before login opens.
     */
    private fun launchLoginScreen() {
        val task = lastTask
        val lastTaskResult = lastTaskResult
        if (task != null) {
            val email = getSubmittedStepAnswer(task, lastTaskResult, "email")
            if (email != null) {
                preferences.setEmail(email)
            }
        }
        launchLogin.postValue(Unit)
    }

    private fun onTaskResponseUploaded(uploadResponse: TaskUploadEvent.Completed) {
        Log.d(TAG, ">>> onTaskResponseUploaded completedConsentIsShowing: $completedConsentIsShowing")
        // These fields feed showTasks, which decides on the success dialog once the refreshed list
        // arrives.
        lastTaskType = uploadResponse.taskType
        lastTaskId = uploadResponse.taskId
        when (uploadResponse.taskType) {
            // No task refresh happens on this branch; the initial config screen comes next
            // instead.
            TaskType.Authentication -> {
                updateFingerprintUserCredentials()
                // Persist the current account data.
                val account = userRepository.currentUser
                if (account != null) {
                    userRepository.saveAccountData(account)
                }

                launchInitialConfigScreen.postValue(Unit)
            }
            else -> {
                // While the flag is set, any non-Authentication upload takes this path. A null
                // fault or kMediaNotReady calls this method again, which fetches again until a
                // success or another fault. Success posts consentLauncher, and the flag stays set
                // until request code 24.
                if (completedConsentIsShowing) {
                    viewModelScope.launch {

                            val result = tasksRepository.fetchConsentDocument(uploadResponse.taskId)
                        when (result) {
                            is AxonResult.Error -> {
                                if (result.fault != null && result.fault?.code != "kMediaNotReady") {
                                    hideProgress.postValue(Unit)
                                } else {
                                    onTaskResponseUploaded(uploadResponse)
                                }
                            }
                            is AxonResult.Success -> {
                                consentLauncher.postValue(ObjectId(uploadResponse.taskId))
                            }
                        }

                    }
                } else {
                    hideProgress.postValue(Unit)
                    fetchTasks(true)
                }
            }
        }
    }

    private fun onTaskResponseUploadFailed(response: TaskUploadEvent.Error) {
        // Clearing the last task fields keeps a later refresh from showing a success dialog.
        showUploadProgress.postValue(false)
        lastTaskType = null
        lastTaskId = null
        // Checks run in order: kUnknownHost, public user exists (by code or errCode),
        // kInternalLoginFail, then by task type. An invalid session only hides the upload
        // progress.
        if (response.fault?.invalidUserSession() != true) {
            if (response.fault?.code == "kUnknownHost") {
                hideProgress.postValue(Unit)
                serverError.postValue(10002)
            } else if (response.fault?.code == "axon.invalidArgument.publicUserExists" || response.fault?.errCode == "axon.invalidArgument.publicUserExists") {
                launchLoginScreen()
            } else if (response.fault?.code == "kInternalLoginFail") {
                serverError.postValue(10003)
            } else {
                if (response.taskType == TaskType.Eligibility || response.taskType == TaskType.Consent) {
                    serverError.postValue(10000)
                } else if (response.taskType == TaskType.Authentication) {
                    formErrorNotification.postValue(response.fault?.message)
                } else if (response.fault?.reason != null) {
                    message.postValue(response.fault?.reason)
                }  else {
                    message.postValue(getLocalizedString(context, preferences.getPreferredLocale(), R.string.fragment_signup_error_try_again_text))
                }
            }
        }
    }

    /**
     * Always available tasks stay listed. Any other task is marked completed, removed by id from
     * every category, and the list is republished before the upload starts. With no cached map,
     * the cache becomes empty and an empty list is shown. The outcome arrives later through the
     * bus.
     */
    private fun uploadTaskResponse(task: Task?, taskResponse: TaskResponse?) {
        // Remove the completed task from the shown list
        if (task?.scheduleType == TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable) {
        } else {
            task?.isCompleted = true
            val taskMap = mutableMapOf<TaskItemCategory, List<Task>>()
            tasks?.forEach {
                val taskToRemove = task?.id
                val tasksOfCurrentCategory = mutableListOf<Task>()
                it.value.forEach { task ->
                    if (task.id != taskToRemove) {
                        tasksOfCurrentCategory.add(task)
                    }
                }
                taskMap.put(it.key, tasksOfCurrentCategory)
            }
            tasks = taskMap
            showTasks(taskFormatter.mapTaskToBaseItems(tasks!!).toMutableList())
        }
        if (task != null) {
            viewModelScope.launch {
                tasksRepository.uploadTaskResponse(task, taskResponse)
            }
        }
    }

    private fun updateFingerprintUserCredentials() {
        // Runs only when an Authentication result supplied a password; the stored email may still
        // be null.
        val enteredPassword = this.enteredPassword
        if (enteredPassword != null) {
            userRepository.saveEncryptedPassword(enteredPassword, true)
            preferences.setEmail(enteredEmail)
            preferences.setWasLoggedIn(true)
        }
    }

    fun refreshTasks() {
        // Always a refresh, so the cache is dropped and the reloading indicator shows.
        fetchTasks(true)
    }

    private fun showProgress(resId: Int) {
        // Every progress text is localized with the preferred locale.
        showProgress.postValue(getLocalizedString(context, preferences.getPreferredLocale(), resId))
    }

    fun onClockTick() {
        clockTick.postValue(Unit)
    }

    fun onStart() {
        // While a fetch is running, only the loading text is shown again. Otherwise
        // fetchTasks(false) shows the cache without a network call, if one exists.
        if (loadingTasksJob?.isActive == true) {
            showProgress(R.string.main_loading_data)

        } else {
            fetchTasks()
        }
    }

    /**
     * Message one, used by the younger age groups and by thirteen to seventeen for any task other
     * than FAIM_TF.
     */
    private fun showSuccessPopup1(){
        showSuccessModelDialog.postValue(getLocalizedString(context, preferences.getPreferredLocale(), R.string.fragment_tasks_success_modal_group_message_one))
    }

    /**
     * Message two, used by eighteen plus, and by thirteen to seventeen after FAIM_TF.
     */
    private fun showSuccessPopup2(){
        showSuccessModelDialog.postValue(getLocalizedString(context, preferences.getPreferredLocale(), R.string.fragment_tasks_success_modal_group_message_two))
    }

}
