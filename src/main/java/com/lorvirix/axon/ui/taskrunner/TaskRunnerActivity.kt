/*
 * Hosts one fragment at a time for the current step and swaps it each time the view model's
 * stepShown changes. The view model decides which step comes next; this screen only maps a step to
 * a fragment, and a null step closes it.
 */
package com.lorvirix.axon.ui.taskrunner

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.R
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.ui.taskrunner.fragments.BaseStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.FormStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.ImageChoiceStepFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/** Shows the steps of the task that TaskRunnerViewModel runs and ends with RESULT_OK after the last. */
class TaskRunnerActivity : AppCompatActivity() {

    /**
     * Obtained through Koin, so the same view model outlives configuration changes, and the
     * observer below receives its last step again after recreation.
     */
    private val viewModel: TaskRunnerViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.stepShown.observe(this) { step ->
            if (step == null) {
                setResult(RESULT_OK)
                finish()
            } else {
                // Order matters: the two class checks run before the Form test, so an image choice
                // or consent review step is matched by its class whatever its type; any other
                // non-form step gets the instruction layout.
                val fragment = when {
                    step is ImageChoiceStep -> ImageChoiceStepFragment()
                    step is ConsentReviewStep -> BaseStepFragment(R.layout.md_fragment_consent_review_step)
                    step.type == StepType.Form -> FormStepFragment()
                    else -> BaseStepFragment(R.layout.md_fragment_instruction_step)
                }
                // Replacing the content root drops the previous step's fragment; because the
                // observer fires again on recreation, a new fragment is committed then too.
                supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
            }
        }
    }
}
