package com.lorvirix.axon.flask.ui.nav

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragment
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragmentArgs
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.ui.taskrunner.TaskRunnerActivity
import kotlinx.android.synthetic.main.activity_nav.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The app's activity: the language selection, in first-run style until a language has been chosen;
 * after that the tasks load and a task that TasksViewModel launches runs in the task runner.
 */
class NavActivity : AppCompatActivity() {

    private val configStateRepository: AppConfigStateRepository by inject()
    private val tasksViewModel: TasksViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav)
        setSupportActionBar(toolbar)
        val firstRun = !configStateRepository.isInitialized
        // Replaced on every start, so that a recreate after the first-run choice restarts the flow.
        supportFragmentManager.beginTransaction().replace(R.id.navHost, LanguageSelectionFragment().apply {
            arguments = LanguageSelectionFragmentArgs(firstRun).toBundle()
        }).commit()
        if (!firstRun) {
            tasksViewModel.launchTask.observe(this) {
                startActivityForResult(Intent(this, TaskRunnerActivity::class.java), TASK_REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        tasksViewModel.handleActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val TASK_REQUEST_CODE = 11
    }
}
