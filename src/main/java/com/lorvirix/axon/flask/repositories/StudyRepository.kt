package com.lorvirix.axon.flask.repositories

import android.content.Context
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import com.lorvirix.axon.flask.models.Study
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.toAxonResult
import com.lorvirix.cortex.model.Fault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class StudyRepository(
    private val context: Context,
    private val service: CortexService,
    private val taskManager: UserTaskManager,
    private val preferences: PatientAppPreferences
) {
    private var loadedStudy: Study? = null

    /** Fetched from the server on first use, null while it can't be had. */
    val study: Study?
        get() = loadedStudy ?: (service.study().toAxonResult() as? AxonResult.Success)?.data?.also {
            loadedStudy = it
            preferences.currentStudyName = it.name
            preferences.displayLanguageSelector = it.displayConfig?.showLanguageSelector == true
        }

    val studyConfiguration
        get() = study?.configuration

    fun getPreferredLocaleList() = study?.locales.orEmpty()

    suspend fun leaveStudy(): Fault? = withContext(Dispatchers.IO) {
        (service.leaveStudy().toAxonResult() as? AxonResult.Error)?.fault
    }

    /**
     * Downloads the files that the tasks' steps name into each step's folder; false when the tasks
     * or a file can't be had.
     */
    suspend fun fetchAssets(): Boolean = withContext(Dispatchers.IO) {
        val tasks = (taskManager.fetchTasks() as? AxonResult.Success)?.data ?: return@withContext false
        tasks.flatMap { it.steps }.map { it.expandedObjectReference }.all { step ->
            val files = when (step) {
                is InstructionStep -> listOfNotNull(step.file)
                is ImageChoiceStep -> step.imageChoices.mapNotNull { it.image }
                else -> emptyList()
            }
            val directory = AxonSessionInfo.getGeneralOutputDirectory(context, step.id.stringRepresentation())
            files.all { file ->
                val body = (service.download(file.url).toAxonResult() as? AxonResult.Success)?.data
                body?.use { File(directory, file.filename).writeBytes(it.bytes()) } != null
            }
        }
    }
}
