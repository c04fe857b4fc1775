package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.ImageChoiceStep
import java.io.File

class ImageChoiceStepViewModel(application: Application, val stepResponse: StringStepResponse) :
    AndroidViewModel(application) {

    val step = stepResponse.step as ImageChoiceStep

    /** The choices whose image file is in the step's folder, as (image, value). */
    val imageChoicesList: List<Pair<Drawable, String>> = step.imageChoices.mapNotNull { choice ->
        choice.image
            ?.let { File(AxonSessionInfo.getGeneralOutputDirectory(application, step.id.stringRepresentation()), it.filename) }
            ?.takeIf { it.exists() }
            ?.let { Drawable.createFromPath(it.path) }
            ?.let { it to choice.value }
    }

    /** The choices with an image on the server, as (URL, value). */
    val imageChoicesListUrls = step.imageChoices.mapNotNull { choice -> choice.image?.let { it.url to choice.value } }
        .toMutableList()
}
