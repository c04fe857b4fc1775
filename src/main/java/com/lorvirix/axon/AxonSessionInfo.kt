package com.lorvirix.axon

import android.content.Context
import java.io.File

object AxonSessionInfo {

    /**
     * The folder that holds the files of one step, such as the images that its screen shows.
     */
    fun getGeneralOutputDirectory(context: Context, stepId: String) =
        File(context.filesDir, "axon/$stepId").apply { mkdirs() }
}
