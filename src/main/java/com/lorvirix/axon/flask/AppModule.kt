package com.lorvirix.axon.flask

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.environmentpicker.network.RetrofitFactory
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.televisit.TelevisitMessageProcessor
import com.lorvirix.axon.flask.timewindow.TaskClassifier
import com.lorvirix.axon.flask.timewindow.TaskSorter
import com.lorvirix.axon.flask.timewindow.TaskTransformer
import com.lorvirix.axon.flask.timewindow.TasksCloner
import com.lorvirix.axon.flask.ui.profile.ProfileViewModel
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ImageChoiceStepViewModel
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.event.NotificationBus
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    // The backend environment and the client key are settings (string resources).
    single {
        RetrofitFactory.cortexService(
            androidContext().getString(R.string.environment),
            androidContext().getString(R.string.client_key)
        )
    }
    single { NotificationBus() }
    single { MdAxon(get()) }
    single { UserTaskManager(get()) }
    single { ResponseUploader(get(), get()) }
    single { PatientAppPreferences(androidContext()) }
    single { LocalizationUtils(get<PatientAppPreferences>()::getPreferredLocale) }
    single { LocalizationHelper(androidContext()) }
    single { DateTimeFormatFactory(get<PatientAppPreferences>()::getPreferredLocale) }
    single { PhoneNumberUtil.getInstance() }
    single { StudyRepository(androidContext(), get(), get(), get()) }
    single { UserRepository(androidContext(), get(), get()) }
    single { LocalizationRepository(get()) }
    single { AppConfigStateRepository(androidContext()) }
    single { TelevisitMessageProcessor(get(), get()) }
    single { TaskClassifier() }
    single { TaskSorter() }
    single { TasksCloner() }
    single { TaskTransformer() }
    single { TasksRepository(androidContext(), get(), get(), get(), get(), get(), get(), get(), get()) }
    viewModel { TasksViewModel(androidApplication(), get(), get(), get(), get(), get(), get()) }
    viewModel { ProfileViewModel(androidApplication(), get(), get(), get(), get(), get(), get()) }
    // Runs the task that TasksViewModel launched last.
    viewModel { TaskRunnerViewModel(androidApplication(), get<TasksRepository>().lastTask!!, get(), get()) }
    viewModel { (stepResponse: StringStepResponse) -> ImageChoiceStepViewModel(androidApplication(), stepResponse) }
}
