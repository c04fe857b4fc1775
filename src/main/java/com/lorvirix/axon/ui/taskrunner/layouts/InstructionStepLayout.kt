/*
 * Renders an instruction step as a screen with an optional HTML title and description and an
 * optional image loaded from the step's output directory. The host calls initialize, which casts
 * the step, looks up the child views from the inflated layout and then fills them through
 * initViews. The image is decoded asynchronously by Picasso into a Target, which toggles a themed
 * progress spinner and sets the bitmap.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File

class InstructionStepLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout {

    private lateinit var stepImage: ImageView
    private lateinit var step: InstructionStep
    private lateinit var taskTheme: TaskTheme
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepLoader: ProgressBar

    /**
     * Held in a field so the target stays referenced from this view while the asynchronous load
     * runs.
     */
    private var imageLoadingTarget: Target? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_instruction, this, true)
    }

    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean,
    ) {
        // Throws ClassCastException if the host passes any other Step type.
        this.step = step as InstructionStep
        this.taskTheme = taskTheme
        // The views are looked up here rather than in init, and taskTheme is set above, because
        // initViews reads all of them.
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepImage = findViewById(R.id.instruction_image)
        stepLoader = findViewById(R.id.md_loader)
        initViews(step)
    }

    override fun setStepCallback(stepCallback: StepCallback) {
    }

    private fun initViews(step: InstructionStep) {
        // A null or blank title leaves the view at whatever visibility the layout gives it.
        if (!step.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            // Compact mode separates block elements with single line breaks instead of blank
            // lines.
            stepTitle.text =  HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        if (!step.description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text =
                HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        // Tints the spinner with the theme's text color; SRC_IN keeps the drawable's shape and
        // replaces its color.
        stepLoader.indeterminateDrawable.setColorFilter(
            taskTheme.principalTextColor,
            PorterDuff.Mode.SRC_IN
        )
        // The image path is the step's general output directory plus the filename from the step's
        // file info.
        step.file?.let { fileInfo ->
            val stepDirectory = AxonSessionInfo.getGeneralOutputDirectory(context, step.id.stringRepresentation())
            val file = File(stepDirectory, fileInfo.filename)
            // When the file is missing or unreadable, no load starts and neither the image nor the
            // spinner is changed.
            if (file.exists() && file.canRead()) {
                imageLoadingTarget = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        // The spinner is hidden on both success and failure, so it never stays on
                        // screen after the load ends.
                        stepLoader.visibility = View.GONE
                        stepImage.setImageBitmap(bitmap)
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        stepLoader.visibility = View.GONE
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        stepLoader.visibility = View.VISIBLE
                    }
                }
                Picasso.with(context).load(file).into(imageLoadingTarget)
            }
        }
        // This particular step shows its description aligned to the start
        if (step.valueForPropertyWithName("c_key") == "f73aa78f-2885-4a8b-a542-f7cbff662aa9") {
            stepDescription.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
    }
}
