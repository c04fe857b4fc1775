package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** A grid of the given columns; the width that the screen passes is not needed for that. */
class AutoFitGridLayoutManager(context: Context?, width: Int, columns: Int) :
    GridLayoutManager(context, columns)
