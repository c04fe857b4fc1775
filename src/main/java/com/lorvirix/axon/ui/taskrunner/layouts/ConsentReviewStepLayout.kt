/*
 * Inflates its own content and, on initialize, fills it from a consent review step and its Boolean
 * response. Ticking the box writes the new state into that same response object, then passes it to
 * the callback if one is set.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme

/** Shows the document under review and a box that accepts it; the response holds the box's state. */
class ConsentReviewStepLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout {

    /**
     * Null until setStepCallback runs; changes made before that still update the response but are
     * not reported.
     */
    private var stepCallback: StepCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_consent_review, this, true)
    }

    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean,
    ) {
        findViewById<TextView>(R.id.consentDocument).text =
            HtmlCompat.fromHtml((step as ConsentReviewStep).text.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        // The caller must pass a StepResponse holding a Boolean; a null stepResponse fails this
        // cast.
        @Suppress("UNCHECKED_CAST")
        val response = stepResponse as StepResponse<Boolean>
        findViewById<CheckBox>(R.id.consentAgree).apply {
            // A null response shows as unticked. Setting isChecked before the listener is attached
            // keeps this initial state from being reported as a change.
            isChecked = response.response == true
            setOnCheckedChangeListener { _, checked ->
                response.response = checked
                stepCallback?.notifyResponseChange(response)
            }
        }
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
