/*
 * Runs task runner screens end to end. NavActivity is started, the task it launches for result is
 * taken from its shadow, and TaskRunnerActivity is built from that intent. The test then clicks
 * through the steps and checks the views, the stored response and what follows once the result is
 * handed back to NavActivity. Every test calls runLaunchedTask first, since it sets nav and
 * runner. handBack comes last where NavActivity must process the result. The first steps use image
 * files downloaded into two output directories, which tests delete or overwrite to cover missing
 * and broken images.
 */
package com.lorvirix.axon.flask

import android.app.Activity.RESULT_OK
import android.content.Context.MODE_PRIVATE
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.timewindow.TaskItemType.COMPLETED
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.ui.taskrunner.TaskRunnerActivity
import com.lorvirix.axon.ui.taskrunner.adapter.ImageChoiceAdapter
import com.lorvirix.axon.ui.taskrunner.adapter.ImageChoiceUrlAdapter
import com.lorvirix.axon.ui.taskrunner.fragments.ImageChoiceStepFragment
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.cortex.model.primitives.ObjectId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

class TaskRunnerTest : AppTest() {

    /**
     * Set by runLaunchedTask; reading either before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nav: NavActivity
    private lateinit var runner: TaskRunnerActivity

    /**
     * Holds instruction.png; the directory on the next line holds the choice images such as
     * choice_no.png.
     */
    private val instructionFolder get() = AxonSessionInfo.getGeneralOutputDirectory(app, "61a0e1f0a1b2c3d4e5f60101")
    private val choiceFolder get() = AxonSessionInfo.getGeneralOutputDirectory(app, "61a0e1f0a1b2c3d4e5f60102")

    /**
     * A getter, so it resolves the view model scoped to whichever NavActivity nav holds at the
     * time of the call.
     */
    private val tasks get() = nav.getViewModel<TasksViewModel>()

    /**
     * NavActivity after the first run launches the eligibility task once its files are here; a task
     * of another type is then launched as the task list would.
     */
    private fun runLaunchedTask(withFiles: Boolean = true, type: TaskType? = null, brokenImage: Boolean = false) {
        get<AppConfigStateRepository>().init()
        nav = Robolectric.buildActivity(NavActivity::class.java).setup().get()
        // Waits for both downloads and for NavActivity's own launch. This way the files exist
        // before they are deleted or overwritten below, and the first intent is already pending.
        await {
            File(choiceFolder, "choice_no.png").exists() && File(instructionFolder, "instruction.png").exists() &&
                shadowOf(nav).peekNextStartedActivityForResult() != null
        }
        // Deleting after the download leaves the steps without local files, which the skip test
        // needs for its empty image and ImageChoiceUrlAdapter.
        if (!withFiles) listOf(instructionFolder, choiceFolder).forEach { it.deleteRecursively() }
        if (brokenImage) File(instructionFolder, "instruction.png").writeText("not an image")
        if (type != null) {
            // Takes and discards the pending first launch, so the next started activity is the one
            // for the requested type.
            shadowOf(nav).nextStartedActivityForResult
            // first throws NoSuchElementException when no available task has that type.
            tasks.launchTask(tasks.availableTasks!!.first { it.type == type })
            await { shadowOf(nav).peekNextStartedActivityForResult() != null }
        }
        val started = shadowOf(nav).nextStartedActivityForResult
        // Request code 11 is the one TasksTest passes to handleActivityResult when it fakes a
        // finished task.
        assertEquals(11, started.requestCode)
        // setup takes the runner through create, start and resume with the captured intent.
        runner = Robolectric.buildActivity(TaskRunnerActivity::class.java, started.intent).setup().get()
        await { true }
    }

    private fun <T : View> view(id: Int): T = runner.findViewById(id)

    /**
     * Waits for the runner to finish, then delivers RESULT_OK with no data to NavActivity.
     * runner.intent identifies the request, since it is the intent NavActivity started.
     */
    private fun handBack() {
        await { runner.isFinishing }
        shadowOf(nav).receiveResult(runner.intent, RESULT_OK, null)
    }

    /**
     * The runner's main button; its label and enabled state change from step to step.
     */
    private val positive get() = view<TextView>(R.id.positiveAction)

    /**
     * Measuring and laying out at 1000 by 1000 pixels makes the RecyclerView bind its children, so
     * getChildAt can return them. Each call repeats this.
     */
    private fun choices() = view<RecyclerView>(R.id.imagesRecyclerView).apply {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 1000)
    }

    private fun choiceImage(index: Int) = choices().getChildAt(index).findViewById<ImageView>(R.id.imageChoice)

    @Test
    fun runsTheLaunchedTaskAndHandsItsResponseBack() {
        runLaunchedTask(withFiles = true)
        assertEquals("Welcome", view<TextView>(R.id.stepTitle).text.toString())
        // Waits for the image from the downloaded file before checking that the loader is hidden.
        await { view<ImageView>(R.id.instruction_image).drawable != null }
        assertEquals(View.GONE, view<View>(R.id.md_loader).visibility)
        assertEquals("Next", positive.text)
        assertTrue(positive.isEnabled)
        positive.performClick()
        await { true }

        assertEquals("Are you 18 or older?", view<TextView>(R.id.stepQuestion).text.toString())
        assertEquals("Done", positive.text)
        // A question step shows Done, disabled until a choice is made.
        assertFalse(positive.isEnabled)
        assertTrue(choices().adapter is ImageChoiceAdapter)
        choiceImage(0).performClick()
        assertTrue(positive.isEnabled)
        // The picked choice keeps its colours, while the others get a colour filter.
        assertNull(choiceImage(0).colorFilter)
        assertNotNull(choiceImage(1).colorFilter)
        positive.performClick()
        await { runner.isFinishing }
        assertEquals(RESULT_OK, shadowOf(runner).resultCode)
        val response = get<ResponseUploader>().getLastTaskResponse()!!
        // The last step's result is the value of the first choice, Yes.
        assertEquals("Yes", response.stepsAndResults!!.values.last()?.response)

        handBack()
        // After the hand-back, the first fetched task turns completed. fetchTasks must give
        // AxonResult.Success, or the cast throws.
        await { ((get<UserTaskManager>().fetchTasks() as AxonResult.Success).data[0]).isCompleted }
    }

    @Test
    fun skipsAnOptionalStepAndStaysOnAnInvalidResponse() {
        runLaunchedTask(withFiles = false)
        // With the files gone, the optional first step shows no image but offers skip through
        // negativeAction.
        assertNull(view<ImageView>(R.id.instruction_image).drawable)
        assertEquals(View.GONE, view<View>(R.id.md_loader).visibility)
        val skip = view<TextView>(R.id.negativeAction)
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        await { true }

        // single() also proves that the skip left exactly one step fragment.
        val fragment = runner.supportFragmentManager.fragments.single() as ImageChoiceStepFragment
        assertEquals(View.GONE, view<View>(R.id.negativeAction).visibility)
        // Pressing next with no choice shows the answer-required toast. The fragment stays the
        // same, which assertSame checks after the wait.
        fragment.onPositivePressed(StepAction.ACTION_NEXT)
        assertEquals(app.getString(R.string.md_step_answer_required), ShadowToast.getTextOfLatestToast())
        await { true }
        assertSame(fragment, runner.supportFragmentManager.fragments.single())

        // Without local files the choices use ImageChoiceUrlAdapter, and their images still arrive
        // within the wait.
        assertTrue(choices().adapter is ImageChoiceUrlAdapter)
        await { choiceImage(1).drawable != null }
    }

    /** Native graphics, so that a file that isn't an image fails to decode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anInstructionImageThatFailsToLoadHidesTheLoader() {
        // instruction.png is overwritten with text, so decoding fails, and the loader must still
        // end up hidden.
        runLaunchedTask(brokenImage = true)
        await { view<View>(R.id.md_loader).visibility == View.GONE }
        assertNull(view<ImageView>(R.id.instruction_image).drawable)
    }

    @Test
    fun anAcceptedConsentOpensItsDocument() {
        runLaunchedTask(type = TaskType.Consent)
        // Recording starts before the consent is completed, so a launch made after the hand-back
        // lands in the list.
        val launched = tasks.consentLauncher.record()
        assertTrue(view<TextView>(R.id.consentDocument).text.startsWith("I agree to take part"))
        // Ticking agree and pressing done completes the consent. After the hand-back,
        // consentLauncher gets that consent's id.
        view<CheckBox>(R.id.consentAgree).performClick()
        positive.performClick()
        handBack()
        await { launched.isNotEmpty() }
        assertEquals(listOf(ObjectId("61a0e1f0a1b2c3d4e5f60002")), launched)
    }

    @Test
    fun aConsentDoneWithoutATickIsARejection() {
        runLaunchedTask(type = TaskType.Consent)
        val launched = tasks.consentLauncher.record()
        val box = view<CheckBox>(R.id.consentAgree)
        // Two clicks tick and untick the box. Done stays enabled, so an unticked consent is still
        // finished: it is stored as a false response with an end date, and no document is
        // launched.
        box.performClick()
        box.performClick()
        assertTrue(positive.isEnabled)
        positive.performClick()
        handBack()
        await { tasks.baseTasksItemsList.value!!.any { it.task.name == "Consent" && it.type == COMPLETED } }
        val response = get<ResponseUploader>().getLastTaskResponse()!!
        assertNotNull(response.endDate)
        assertEquals(false, response.stepsAndResults!!.values.single()?.response)
        assertEquals(listOf<ObjectId>(), launched)
    }

    @Test
    fun anAuthenticationSavesTheCredentialsAndAccount() {
        runLaunchedTask(type = TaskType.Authentication)
        val screens = tasks.launchInitialConfigScreen.record()
        val email = view<EditText>(R.id.formField)
        // The first form step asks for the email in plain text.
        assertFalse(email.transformationMethod is PasswordTransformationMethod)
        assertFalse(positive.isEnabled)
        // performClick runs the click handler even on a disabled button. The runner answers with
        // the answer-required toast and stays on the email field.
        positive.performClick()
        assertEquals(app.getString(R.string.md_step_answer_required), ShadowToast.getTextOfLatestToast())
        await { true }
        assertSame(email, view(R.id.formField))
        email.setText("ana@example.com")
        assertTrue(positive.isEnabled)
        positive.performClick()
        await { true }

        val password = view<EditText>(R.id.formField)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        // Typing and then clearing shows that the button follows the current text, not whether
        // anything was ever typed.
        password.setText("s")
        password.setText("")
        assertFalse(positive.isEnabled)
        password.setText("secret")
        positive.performClick()
        handBack()
        await { screens.isNotEmpty() }
        // The email and a logged-in flag go to the patient_app preferences. The user preferences
        // get the account, which holds the subject id S-0042, and a non-empty password.
        val preferences = app.getSharedPreferences("patient_app", MODE_PRIVATE)
        assertEquals("ana@example.com", preferences.getString(PatientAppPreferences.EMAIL, null))
        assertTrue(preferences.getBoolean(PatientAppPreferences.WAS_LOGGED_IN, false))
        val user = app.getSharedPreferences("user", MODE_PRIVATE)
        assertTrue(user.getString(UserRepository.ACCOUNT, "")!!.contains("S-0042"))
        assertTrue(user.getString(UserRepository.PASSWORD, "")!!.isNotEmpty())
    }
}
