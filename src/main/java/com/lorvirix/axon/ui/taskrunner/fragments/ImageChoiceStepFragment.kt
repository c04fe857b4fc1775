/*
 * Shows one image-choice step of a task runner, either on its own or as one item inside a form,
 * and stores the picked value in a shared string response. The step view model is built lazily
 * from the parent view model's current response. Inside a form, that response is found by matching
 * this item's step id. onViewCreated binds the views and fills in the title, description and
 * question. It then picks an adapter: drawables when every choice has one, URLs when every choice
 * has a URL, and otherwise it leaves the progress bar spinning. Each click stores the value and
 * calls notifyResponseChange.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.ui.taskrunner.adapter.ImageChoiceAdapter
import com.lorvirix.axon.ui.taskrunner.adapter.ImageChoiceUrlAdapter
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ImageChoiceStepViewModel
import com.lorvirix.axon.ui.taskrunner.widgets.AutoFitGridLayoutManager
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf

class ImageChoiceStepFragment : BaseStepFragment(R.layout.md_fragment_image_choice_step),
    KoinComponent {

    /**
     * The parameter is worked out on first access, which is in initViews. So viewModel.currentStep
     * and currentStepResponse must already be set by the time onViewCreated runs.
     */
    private val imageChoiceViewModel: ImageChoiceStepViewModel by viewModel {
        parametersOf(
            if (viewModel.currentStep is ImageChoiceStep) {
                viewModel.currentStepResponse as StringStepResponse
            } else {
                // Inside a form the current response holds one response per item; pick this item's one
                val stepId = requireArguments().getString("step_id")
                // If no item's step id matches the "step_id" argument, first throws
                // NoSuchElementException. The casts throw if the response is not a list or if the
                // matched item is not a StringStepResponse.
                @Suppress("UNCHECKED_CAST")
                (viewModel.currentStepResponse?.response as List<StepResponse<*>>).first { stepResponse ->
                    stepResponse.step.id.stringRepresentation() == stepId
                } as StringStepResponse
            }
        )
    }

    /**
     * Tints the indeterminate spinner with the task's primary colour. initViews must assign
     * imagesProgressBar first, or the lateinit access throws.
     */
    private fun applyTheme() {
        imagesProgressBar
            .indeterminateDrawable
            .colorFilter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter(viewModel.taskTheme.colorPrimary, BlendMode.SRC_IN)
        } else {
            // BlendModeColorFilter exists only from API 29 (Q), so older devices get the
            // PorterDuff filter with the same SRC_IN mode.
            @Suppress("DEPRECATION")
            PorterDuffColorFilter(viewModel.taskTheme.colorPrimary, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun initViews(view: View) {
        val step = imageChoiceViewModel.step

        stepTitle = view.findViewById(R.id.stepTitle)
        stepDescription = view.findViewById(R.id.stepDescription)
        stepQuestion = view.findViewById(R.id.stepQuestion)
        imagesRecyclerView = view.findViewById(R.id.imagesRecyclerView)
        imagesProgressBar = view.findViewById(R.id.imagesProgressBar)

        // Form items hide their own title and description. Only standalone steps turn on the
        // submit bar and the task title.
        if (step.isFormItem) {
            stepTitle.visibility = View.GONE
            stepDescription.visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.layout_submit_bar).visibility = View.VISIBLE
            // Title and description become visible only when they are non-blank; otherwise their
            // visibility is left as the layout sets it.
            step.text?.takeIf { it.isNotBlank() }?.let {
                stepTitle.visibility = View.VISIBLE
                stepTitle.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            step.description?.takeIf { it.isNotBlank() }?.let {
                stepDescription.visibility = View.VISIBLE
                stepDescription.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            initTaskTitleView(view.findViewById(R.id.taskTitle))
        }
        // A null or blank question hides the question view instead of showing empty text.
        step.question?.takeIf { it.isNotBlank() }?.let {
            stepQuestion.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } ?: run {
            stepQuestion.visibility = View.GONE
        }

        setImageChoices(view, imageChoiceViewModel.imageChoicesList)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        applyTheme()
        // The base class runs only after the views are bound and themed.
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setImageChoices(view: View, imageChoices: List<Pair<Drawable, String>>) {
        val step = imageChoiceViewModel.step

        // A count that differs from step.imageChoices means some drawables are missing, so the URL
        // list is tried instead.
        if (imageChoices.size != step.imageChoices.size) {
            val imageChoicesListUrls = imageChoiceViewModel.imageChoicesListUrls
            // If the URL list is also short, this returns with no adapter set and the progress bar
            // still showing.
            if (imageChoicesListUrls.size != step.imageChoices.size) return

            // Horizontal grids are capped at four columns: 6 choices give 4 columns, 2 choices
            // give 2. The vertical style always uses one column.
            val columns = if (step.presentationStyleVertical) 1 else imageChoicesListUrls.size.coerceAtMost(4)
            imagesRecyclerView.layoutManager = AutoFitGridLayoutManager(context, view.width, columns)
            imagesRecyclerView.adapter = ImageChoiceUrlAdapter(
                step.presentationStyleVertical,
                imageChoicesListUrls,
                imageChoiceViewModel.stepResponse.response,
                requireContext().getColor(R.color.colorAccent),
                requireContext().getColor(R.color.black_60),
                object : ImageChoiceAdapter.OnImageChoiceClickListener {
                    // Each click overwrites the single stored value, so only the last choice is
                    // kept.
                    override fun onImageChoiceChange(value: String) {
                        imageChoiceViewModel.stepResponse.response = value
                        notifyResponseChange(imageChoiceViewModel.stepResponse)
                    }
                }
            )
            imagesProgressBar.visibility = View.GONE
            imagesRecyclerView.visibility = View.VISIBLE

        } else {
            // Same column rule as the URL branch, applied to the loaded drawables.
            val columns = if (step.presentationStyleVertical) 1 else imageChoices.size.coerceAtMost(4)
            imagesRecyclerView.layoutManager = AutoFitGridLayoutManager(context, view.width, columns)
            imagesRecyclerView.adapter = ImageChoiceAdapter(
                step.presentationStyleVertical,
                imageChoices,
                imageChoiceViewModel.stepResponse.response,
                requireContext().getColor(R.color.colorAccent),
                requireContext().getColor(R.color.black_60),
                object : ImageChoiceAdapter.OnImageChoiceClickListener {
                    override fun onImageChoiceChange(value: String) {
                        imageChoiceViewModel.stepResponse.response = value
                        notifyResponseChange(imageChoiceViewModel.stepResponse)
                    }
                }
            )
            imagesProgressBar.visibility = View.GONE
            imagesRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * These are set in initViews; reading any of them before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stepTitle: TextView
    lateinit var stepDescription: TextView
    lateinit var stepQuestion: TextView
    lateinit var imagesRecyclerView: RecyclerView
    lateinit var imagesProgressBar: ProgressBar
}
