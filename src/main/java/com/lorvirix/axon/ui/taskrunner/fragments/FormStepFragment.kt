package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.doAfterTextChanged
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse

/**
 * A form step of one text field, masked when the step's c_account_map is "password". Its response
 * holds one StringStepResponse of the step itself with the text, or null while the field is empty.
 */
class FormStepFragment : BaseStepFragment(R.layout.md_fragment_form_step) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val step = viewModel.currentStep ?: return
        @Suppress("UNCHECKED_CAST")
        val stepResponse = viewModel.currentStepResponse as StepResponse<List<StepResponse<*>>>
        initTaskTitleView(view.findViewById(R.id.taskTitle))
        step.stringValueWithPropertyName("text")?.let {
            view.findViewById<TextView>(R.id.stepTitle).text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        view.findViewById<EditText>(R.id.formField).apply {
            if (step.stringValueWithPropertyName("c_account_map") == "password") {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            doAfterTextChanged { text ->
                stepResponse.response = text?.toString()?.takeIf { it.isNotEmpty() }?.let { listOf(StringStepResponse(step, it)) }
                notifyResponseChange(stepResponse)
            }
        }
    }
}
